/*
 * Swing component that passes its on-screen rectangle to native code. Loading the class loads a
 * native library. addNotify finds the native window behind the enclosing AWT window, creates a
 * native context for it and sends the first frame, and removeNotify releases that context.
 * updateFrame converts the component's bounds to a bottom-left origin before calling setFrame0.
 * The two listeners added in addNotify each receive this canvas.
 */
package de.lanteno.uicatalog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.peer.ComponentPeer;
import java.awt.peer.FramePeer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.jni.PackagePath;
import de.lanteno.util.ClassLookup;

@PackagePath(path = "de.lanteno.ui")
public class NSGLDemoCanvas extends JComponent {

    public static Logger logger = LoggerFactory.getLogger(NSGLDemoCanvas.class);

    static {
        try {
            // An IllegalArgumentException from the lookup is logged and rethrown, so class
            // initialization fails and the class cannot be used.
            System.load(ClassLookup.lookup(NSGLDemoCanvas.class, "libuicatalog.dylib"));
        } catch (IllegalArgumentException e) {
            logger.error("Native library 'libuicatalog.dylib' not found, please execute `./gradlew clean publishToMavenLocal` once to build it", e);
            throw e;
        }
    }

    long nsWindowPtr; // pointer to the native NSWindow of the enclosing window

    private Window window;

    long nativeContext; // native handle returned by init0

    @Override
    public void addNotify() {
        super.addNotify();
        window = SwingUtilities.getWindowAncestor(this);

        if (window != null) {
            // Without an ancestor window the pointer keeps its current value, which is 0 on first
            // use.
            nsWindowPtr = getNativeWindowPointer(window);
        }

        // The returned handle is stored and passed back, together with the window pointer, to
        // every later native call.
        nativeContext = init0(nsWindowPtr);

        updateFrame();

        addAncestorListener(new NSGLCanvasAncestorListener(this));
        addComponentListener(new NSGLCanvasResizeListener(this));
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        release0(nsWindowPtr, nativeContext);
    }

    final void updateFrame() {
        Point location = getLocationInWindow();
        Dimension size = getSize();

        // Swing measures y down from the window's top, while the native frame measures it up from
        // the bottom. For example, a window 600 high with the canvas at y 100 and 200 high gives
        // 600 - 200 - 100 = 300.
        setFrame0(nsWindowPtr, nativeContext, location.x, (window.getHeight() - size.height) - location.y, size.width, size.height);
    }

    private Point getLocationInWindow() {
        return SwingUtilities.convertPoint(this, new Point(0, 0), window);
    }

    private static long getNativeWindowPointer(Window window) {
        ComponentPeer componentPeer = window.getPeer();
        // Reflection reaches getPlatformWindow and then getNSWindowPtr on the peer. A peer that is
        // not a FramePeer, or any reflective failure, yields 0.
        if (componentPeer != null && componentPeer instanceof FramePeer) {
            final FramePeer framePeer = (FramePeer) componentPeer;

            try {
                final Object platformWindow = framePeer.getClass().getDeclaredMethod("getPlatformWindow").invoke(framePeer);
                return (long) platformWindow.getClass().getDeclaredMethod("getNSWindowPtr").invoke(platformWindow);
            } catch (Exception e) {
                // fall back to a null pointer
            }
        }
        return 0;
    }

    private native long init0(long nsWindowPtr);

    private native void setFrame0(long nsWindowPtr, long nativeContext, int x, int y, int w, int h);

    /**
     * show0 and hide0 are package-visible and are not called anywhere in this class.
     */
    final native void show0(long nsWindowPtr, long nativeContext);

    final native void hide0(long nsWindowPtr, long nativeContext);

    private native void release0(long nsWindowPtr, long nativeContext);

}
