package de.lanteno.swing;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.base.Checks;
import de.lanteno.base.Version;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.process.AppDirectories;
import de.lanteno.process.Platform;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.peer.FramePeer;
import java.awt.peer.WindowPeer;
import java.lang.reflect.Field;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;

/**
 * General utilities for manipulating {@link Window} instances.
 */
@SuppressWarnings("WeakerAccess")
public class WindowUtils {

    /**
     * Compute the intended position of a window relative to an origin, taking the available area into account.
     *
     * @param origin      The origin rectangle - this is the area that a user might consider a target when opening another window (let's say a
     *                    contextual menu or dialog).
     * @param popupBounds The bounds of the popup, typically {@link Window#getPreferredSize()}.
     * @param positions   The order of positions to try.
     * @return The first position of the popup that resides in the available area; <code>null</code> if no position fits
     */
    public static Point computePosition(Rectangle origin, Dimension popupBounds, Position... positions) {

        // At least one position is required, otherwise there is nothing to try.
        Checks.checkNotEmpty(positions);

        // The available area is the default toolkit's screen size, anchored at (0,0).
        Rectangle availableArea = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());

        for (Position position : positions) {

            Point compPos = null;

            switch (position) {

                // LEFT and ABOVE put the popup's far edge against the origin, e.g. origin x=300
                // and popup width 120 give x=180.
                case LEFT:
                    compPos = new Point(origin.x - popupBounds.width, origin.y);
                    break;

                // RIGHT and UNDERNEATH start right at the origin's far edge, e.g. origin x=300 and
                // width 50 give x=350.
                case RIGHT:
                    compPos = new Point(origin.x + origin.width, origin.y);
                    break;

                case ABOVE:
                    compPos = new Point(origin.x, origin.y - popupBounds.height);
                    break;

                case UNDERNEATH:
                    compPos = new Point(origin.x, origin.y + origin.height);
                    break;

                // OVER places the popup's top-left corner on the origin's top-left corner.
                case OVER:
                    compPos = new Point(origin.x, origin.y);
                    break;

                default:
                    throw new IllegalStateException("unknown position " + position);
            }

            Rectangle popupRegion = new Rectangle(compPos.x, compPos.y, popupBounds.width, popupBounds.height);

            // The whole popup must fit on screen; any overhang rejects this position and the next
            // one is tried.
            if (availableArea.contains(popupRegion)) {
                return compPos;
            }

        }

        // Callers must handle null, which is returned when no candidate fits.
        return null;
    }

    public static void copyLocation(Window dst, final Window src) {
        dst.setLocation(src.getLocation());
    }

    private static String macVersion = "10.7";

    public static void setFullScreenable(Window window) {

        // The property is only set on macOS at or above macVersion; on other systems this returns
        // silently.
        if (!Platform.isMac()) {
            return;
        }

        if (Platform.isMac()) {
            if (!Platform.isMacVersionAtLeast(macVersion)) {
                return;
            }
        }

        // The property is set on the root pane, so the window must be a RootPaneContainer such as
        // a JFrame or JDialog.
        if (!(window instanceof RootPaneContainer)) {
            throw new IllegalArgumentException("Can't mark a non-RootPaneContainer as full screen-able");
        }

        ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", true);
    }

    public static boolean isFullScreen() {

        Version.parse(AppDirectories.getInstance().getOsVersion());

        // Older macOS versions report false without querying NSApplication.
        if (!Platform.isMacVersionAtLeast(macVersion)) {
            return false;
        }

        return NSApplication.sharedApplication().presentationOptions().contains(NSApplication.PresentationOption.NSApplicationPresentationFullScreen);
    }

    /**
     * Translate a Window instance into an (Apple Cocoa) NSWindow, if possible.
     */
    public static NSWindow getNSWindow(Window window) {

        // On Java 1.6 the native window ID is available directly through JNA.
        if (System.getProperty("java.version").startsWith("1.6.")) {
            return new NSWindow(new Pointer(Native.getWindowID(window)));
        }

        /*
         * On later JDKs, read the native window pointer from the AWT peer via reflection.
         */

        Field peerField;

        try {

            // Component.peer is private, so it is read through reflection; if access is refused,
            // the catch below returns null.
            peerField = Component.class.getDeclaredField("peer");
            peerField.setAccessible(true);

            Object peer = peerField.get(window);

            // Only frame-type peers are handled; any other peer, or none, gives null.
            if (!(peer instanceof FramePeer)) {
                return null;
            }

            // The native pointer is read from the ptr field declared on the platform window's
            // superclass.
            Object platformWindow = peer.getClass().getDeclaredMethod("getPlatformWindow").invoke(peer);

            Field ptrField = platformWindow.getClass().getSuperclass().getDeclaredField("ptr");

            ptrField.setAccessible(true);

            return new NSWindow(new Pointer((long) ptrField.get(platformWindow)));

        } catch (Exception e) {
            // Any reflection failure is reported as null rather than thrown.
            return null;
        }
    }

    /**
     * Attempt to retrieve the native window handle (a.k.a "HWND") for a Windows window.
     *
     * @param window A Windows window or dialog.
     * @return The native window handle, or <code>null</code> if the handle cannot be retrieved.
     * @throws IllegalStateException if the platform is not Windows.
     */
    public static Winuser.HWND getHandle(Window window) {

        // Throws IllegalStateException on every platform except Windows, before any reflection is
        // attempted.
        Preconditions.checkState(Platform.isWindows());

        Field peerField;

        try {

            peerField = Component.class.getDeclaredField("peer");
            peerField.setAccessible(true);

            Object peer = peerField.get(window);

            if (!(peer instanceof WindowPeer)) {
                return null;
            }

            // getHWnd is looked up by name on the peer's class, and its result must be a Long.
            Object hwnd = peer.getClass().getMethod("getHWnd").invoke(peer);

            return Winuser.HWND.ofPeer((Long) hwnd);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hides all popup menus when the window on which the listener is registered is moved or resized. This should be registered on the (main) window
     * instance for which you want popups to be hidden on movement.
     *
     * @see #hideAllPopups()
     */
    public static void hidePopupsOnMove(Window window) {
        // Each call adds another listener, so register it only once per window.
        window.addComponentListener(new PopupHidingListener());
    }

    /**
     * Returns the scale factor of the screen as returned by the window toolkit. E.g., if the screen resolution is doubled, the scale factor might be 2.
     * <p>
     * On Windows, the factor is derived from the horizontal DPI of the window's device context relative to 96 DPI.
     *
     * @param window A window which is set visible.
     * @return The scale factor of the screen as provided by the window toolkit.
     * @throws UnsupportedOperationException on platforms other than macOS, Linux and Windows.
     */
    public static double getScaleFactor(Window window) {
        if (Platform.isMac() || Platform.isLinux()) {
            // The window must be displayed, since getGraphics returns null otherwise; the X scale
            // of the font render transform is taken as the factor (Java's own scale off Windows).
            return ((Graphics2D) window.getGraphics()).getFontRenderContext().getTransform().getScaleX();
        }
        if (Platform.isWindows()) {
            // A null window or an unavailable handle leaves hwnd null, and GetDC is then called
            // with null.
            Winuser.HWND hwnd = null;
            if (window != null) {
                hwnd = getHandle(window);
            }
            de.lanteno.jni.Pointer hDC = Winuser.GetDC(hwnd);
            Preconditions.checkNotNull(hDC, "Failed to retrieve device context");
            int dpi;
            // The device context is released even if the DPI query throws.
            try {
                dpi = Winuser.GetDeviceCaps(hDC, Winuser.DeviceCap.LOGPIXELSX);
            } finally {
                Winuser.ReleaseDC(hwnd, hDC);
            }
            // 96 DPI is scale 1.0; for example, 144 DPI gives 1.5.
            return dpi / 96.0;
        }

        throw new UnsupportedOperationException("Not implemented on current platform");
    }


    // ==============================================================================================
    //
    // IMPLEMENTATION
    //
    // ==============================================================================================


    static void hideAllPopups() {
        // Only popups on the current menu selection path are hidden.
        for (MenuElement menuElement : MenuSelectionManager.defaultManager().getSelectedPath()) {
            if (menuElement instanceof JPopupMenu) {
                ((JPopupMenu) menuElement).setVisible(false);
            }
        }
    }

}
