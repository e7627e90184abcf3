/*
 * Static helpers for windows and popups. They choose a popup position that fits on screen, align
 * windows, and add macOS full-screen support through Apple EAWT and the AppKit bindings. They also
 * find the native NSWindow behind a window, read the display scale and close open popup menus. The
 * full-screen calls are gated on the OS version in macVersion, and addFocusListeners registers
 * listeners that hide popups.
 */
package de.lanteno.swing;

import com.apple.eawt.FullScreenUtilities;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSApplicationPresentationOption;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.base.Checks;
import de.lanteno.base.NotNullChecks;
import de.lanteno.system.ApplicationHolder;
import de.lanteno.system.OsVersions;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.peer.ComponentPeer;
import java.awt.peer.FramePeer;
import java.lang.reflect.Method;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public class WindowUtils {

  /**
   * Minimum OS version for the full-screen helpers; below it, enableFullScreen does nothing and
   * isFullScreenSupported returns false.
   */
  private static String macVersion = "10.7";

  public static Point findPopupLocation(Rectangle ownerPos, Dimension popupSize, PopupSide... edges) {
    Checks.checkNotEmpty(edges);
    Rectangle screenPos = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    for (PopupSide n : edges) {
      Point p = null;
      switch (n) {
        case LEFT:
          p = new Point(ownerPos.x - popupSize.width, ownerPos.y);
          break;
        case RIGHT:
          p = new Point(ownerPos.x + popupSize.width, ownerPos.y);
          break;
        case ABOVE:
          p = new Point(ownerPos.x, ownerPos.y - popupSize.height);
          break;
        case UNDERNEATH:
          p = new Point(ownerPos.x, ownerPos.y + popupSize.height);
          break;
        case OVER:
          p = new Point(ownerPos.x, ownerPos.y);
          break;
        default:
          throw new IllegalStateException("unknown position " + n);
      }
      // A candidate is accepted only if the whole popup lies inside a rectangle of the screen size
      // at origin 0,0; the first side that fits wins, and null is returned if none fits. Example:
      // with the owner at x 100 and a popup 200 wide, LEFT gives x -100, which is rejected, so the
      // next side is tried.
      Rectangle checkPos = new Rectangle(p.x, p.y, popupSize.width, popupSize.height);
      if (screenPos.contains(checkPos)) {
        return p;
      }
    }
    return null;
  }

  public static void alignWindow(Window w, Window ref) {
    w.setLocation(ref.getLocation());
  }

  public static void enableFullScreen(Window w) {
    if (!OsVersions.isAtLeast(macVersion)) {
      return;
    }
    FullScreenUtilities.setWindowCanFullScreen(w, true);
  }

  /**
   * Checks the registered application first, then asks the shared NSApplication whether its
   * presentation options include full screen.
   */
  public static boolean isFullScreenSupported() {
    NotNullChecks.check(ApplicationHolder.getInstance().getApplication());
    if (!OsVersions.isAtLeast(macVersion)) {
      return false;
    }
    return NSApplication.sharedApplication().presentationOptions()
        .contains(NSApplicationPresentationOption.NSApplicationPresentationFullScreen);
  }

  /**
   * On Java 1.6 runtimes, the native pointer comes from JNA's window ID. Otherwise it is read by
   * reflection: getPlatformWindow on the frame peer, then getNSWindowPtr. Null is returned when
   * the peer is missing, is not a FramePeer, or any reflective step throws.
   */
  public static NSWindow getNsWindow(Window window) {
    if (System.getProperty("java.version").startsWith("1.6.")) {
      return new NSWindow(new Pointer(Native.getWindowID(window)));
    }
    ComponentPeer peer = window.getPeer();
    if (peer == null || !(peer instanceof FramePeer)) {
      return null;
    }
    FramePeer framePeer = ((FramePeer) peer);
    try {
      Object platformWindow = framePeer.getClass().getDeclaredMethod("getPlatformWindow").invoke(framePeer);
      Method getContentView = platformWindow.getClass().getDeclaredMethod("getNSWindowPtr");
      return new NSWindow(new Pointer((long) getContentView.invoke(platformWindow)));
    } catch (Exception ex) {
      // reflective access failed; no native window available
    }
    return null;
  }

  /**
   * Registers both hide listeners, so popups close when the window loses focus, moves or resizes.
   */
  public static void addFocusListeners(Window win) {
    win.addWindowFocusListener(new FocusHideListener());
    win.addComponentListener(new MoveHideListener());
  }

  /**
   * Reads the horizontal scale of the window graphics' font render context, for example 2.0 where
   * the transform doubles pixels. The window must be displayable, since getGraphics returns null
   * otherwise.
   */
  public static double getScale(Window win) {
    FontRenderContext context = ((Graphics2D) win.getGraphics()).getFontRenderContext();
    AffineTransform transform = context.getTransform();
    return transform.getScaleX();
  }

  /**
   * Walks the menu selection manager's current selected path and makes each popup menu on it
   * invisible; other path elements are left alone, and an empty path does nothing.
   */
  private static void hideMenus() {
    MenuElement[] els = MenuSelectionManager.defaultManager().getSelectedPath();
    for (MenuElement el : els) {
      if (el instanceof JPopupMenu) {
        ((JPopupMenu) el).setVisible(false);
      }
    }
  }

  /**
   * Package-level entry point that hides only open popup menus.
   */
  static void hidePopups() {
    hideMenus();
  }
}
