/*
 * Swing component whose pixels come from a native OpenGL context rather than from Swing painting.
 * addNotify finds the native handle of the enclosing window through reflection and creates the
 * context with init0. removeNotify leaves full screen and releases the context. Buffers arrive
 * through pushBuffer, go to a RenderPipeline and set needsRedraw, which drawFrame consumes before
 * rendering at a given size. Native mouse and scroll data become AWT events dispatched on the
 * event dispatch thread. Full-screen toggling, full-screen state and cursor hiding go through
 * native calls that are skipped while contextPtr is 0.
 */
package de.lanteno.media.player.osx;

import com.apple.eawt.FullScreenUtilities;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.render.RenderPipeline;
import de.lanteno.media.player.render.Toggleable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.peer.FramePeer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeLibrary(name = "player")
public class CGLVideoComponent extends JComponent implements StreamSink, Toggleable {
    static public Logger log = LoggerFactory.getLogger(CGLVideoComponent.class);

    static {
        // The native library must be loaded before any native method of this class runs.
        Library.load(CGLVideoComponent.class);
    }

    private final RenderPipeline renderer;
    private final FullScreenEventListener fullScreenListener;

    /**
     * Native window handle from getPeerPointer, or 0 if there was no window or the lookup failed.
     */
    long viewPtr;
    private Window ancestorWindow;
    /**
     * Native context from init0. It is reset to 0 in removeNotify so that later native calls are
     * skipped.
     */
    long contextPtr;
    /**
     * Set by addNotify, paint and pushBuffer and cleared by drawFrame. It is volatile because it
     * is read off the event thread.
     */
    private volatile boolean needsRedraw;

    /*
     * Set on a mouse press so that the following release also fires MOUSE_CLICKED.
     */
    private boolean mouseDownPending;

    /**
     * The last reported full-screen state, so repeated reports of the same state fire listeners
     * only once.
     */
    private AtomicBoolean fullScreenActive = new AtomicBoolean(false);
    private final ListenerList<Boolean> fullScreenListeners = new ListenerList<>();

    public CGLVideoComponent(VideoStream aStream) {
        renderer = new RenderPipeline(this, log);
        renderer.setScene(aStream);

        addAncestorListener(new ComponentAncestorListener(this));
        addComponentListener(new ComponentResizeListener(this));
        fullScreenListener = new FullScreenEventListener(this);
    }

    @Override
    public void addNotify() {
        // Without a window ancestor, init0 gets whatever viewPtr already holds, which is 0 at
        // first.
        ancestorWindow = SwingUtilities.getWindowAncestor(this);
        if (ancestorWindow != null) {
            viewPtr = getPeerPointer(ancestorWindow);
            FullScreenUtilities.addFullScreenListenerTo(ancestorWindow, fullScreenListener);
        }
        contextPtr = init0(viewPtr);
        if (contextPtr == 0) {
            throw new IllegalStateException("Failed to initialize CGLVideoComponent");
        }
        // The native context exists before Swing creates its own peer. If init0 fails, the
        // exception prevents super.addNotify.
        super.addNotify();
        needsRedraw = true;
    }

    @Override
    public void removeNotify() {
        if (ancestorWindow != null) {
            FullScreenUtilities.removeFullScreenListenerFrom(ancestorWindow, fullScreenListener);
        }
        // Full screen is left while contextPtr is still valid, because exitFullScreen does nothing
        // once it is 0.
        exitFullScreen();
        super.removeNotify();
        release0(viewPtr, contextPtr);
        contextPtr = 0;
    }

    final void updateFrame() {
        Dimension componentSize = getSize();
        if (componentSize.width > 0 && componentSize.height > 0) {
            Point location = windowLocation();
            // Converts the top-down Swing y to a bottom-up y: a 600-tall component at y 50 in an
            // 800-tall window gives 800 - 600 - 50 = 150. Zero sizes are skipped, and
            // ancestorWindow must not be null.
            setFrame0(viewPtr, contextPtr, location.x, ancestorWindow.getHeight() - componentSize.height - location.y,
                    componentSize.width, componentSize.height);
        }
    }

    private Point windowLocation() {
        Point point = getLocation();
        Container aContainer = getParent();
        // Adds each parent's offset up to, but not including, the Window. A component at (5,5)
        // inside a panel at (10,20) gives (15,25).
        while (aContainer != null && !(aContainer instanceof Window)) {
            point.x += aContainer.getX();
            point.y += aContainer.getY();
            aContainer = aContainer.getParent();
        }
        return point;
    }

    /**
     * Reads the private peer field of Component, accepts only a FramePeer, calls its
     * getPlatformWindow, and reads the ptr field declared in that object's superclass. Any
     * exception, or any other peer type, returns 0.
     */
    private static long getPeerPointer(Window awtWindow) {
        try {
            Field peerField = Component.class.getDeclaredField("peer");
            peerField.setAccessible(true);

            final Object awtPeer = peerField.get(awtWindow);
            if (!(awtPeer instanceof FramePeer))
                return 0;
            Method method = awtPeer.getClass().getDeclaredMethod("getPlatformWindow");
            final Object platformWindow = method.invoke(awtPeer);

            Field ptrField = platformWindow.getClass().getSuperclass().getDeclaredField("ptr");
            ptrField.setAccessible(true);
            return (Long) ptrField.get(platformWindow);
        } catch (Exception ignored) {
        }
        return 0;
    }

    private void dispatchNSMouseEvent(int awtEventId, int nsButton, int absoluteX, int absoluteY, int x, int y,
                                      int deltaX, int deltaY, int clickCount, int nsModifiers) {
        // Unknown event types are logged and dropped before any event is posted.
        int eventId;
        int button = MouseEvent.NOBUTTON;
        switch (awtEventId) {
            default:
                log.debug("Unknown event type: " + awtEventId);
                return;
            case 5: // NSMouseMoved
                eventId = MouseEvent.MOUSE_MOVED;
                button = MouseEvent.NOBUTTON;
                break;
            case 25: // NSOtherMouseDown
                // nsButton counts from 0, while AWT numbers buttons from BUTTON1 = 1. The middle
                // button, 2, maps to BUTTON2.
                button = nsButton == 2 ? MouseEvent.BUTTON2 : nsButton + 1;
                eventId = MouseEvent.MOUSE_PRESSED;
                break;
            case 26: // NSOtherMouseUp
                button = nsButton == 2 ? MouseEvent.BUTTON2 : nsButton + 1;
                eventId = MouseEvent.MOUSE_RELEASED;
                break;
            case 1: // NSLeftMouseDown
                button = MouseEvent.BUTTON1;
                eventId = MouseEvent.MOUSE_PRESSED;
                // Only left and right presses set the flag, so the release that follows also
                // produces a CLICKED event. Presses of other buttons do not.
                mouseDownPending = true;
                break;
            case 6: // NSLeftMouseDragged
                button = MouseEvent.BUTTON1;
                eventId = MouseEvent.MOUSE_DRAGGED;
                break;
            case 2: // NSLeftMouseUp
                button = MouseEvent.BUTTON1;
                eventId = MouseEvent.MOUSE_RELEASED;
                break;
            case 3: // NSRightMouseDown
                button = MouseEvent.BUTTON3;
                eventId = MouseEvent.MOUSE_PRESSED;
                mouseDownPending = true;
                break;
            case 7: // NSRightMouseDragged
                button = MouseEvent.BUTTON3;
                eventId = MouseEvent.MOUSE_DRAGGED;
                break;
            case 4: // NSRightMouseUp
                button = MouseEvent.BUTTON3;
                eventId = MouseEvent.MOUSE_RELEASED;
                break;
            case 8: // NSMouseEntered
                eventId = MouseEvent.MOUSE_ENTERED;
                break;
            case 9: // NSMouseExited
                eventId = MouseEvent.MOUSE_EXITED;
                break;
        }
        // The timestamp is taken here on the calling thread, not when the event is later built on
        // the event thread.
        long timestamp = System.currentTimeMillis();
        int modifier = 0;
        // Bits 17 to 20 of the native flags map to shift, control, alt and meta.
        if ((nsModifiers & 1 << 17) != 0) {
            modifier |= InputEvent.SHIFT_MASK;
        }
        if ((nsModifiers & 1 << 18) != 0) {
            modifier |= InputEvent.CTRL_MASK;
        }
        if ((nsModifiers & 1 << 19) != 0) {
            modifier |= InputEvent.ALT_MASK;
        }
        if ((nsModifiers & 1 << 20) != 0) {
            modifier |= InputEvent.META_MASK;
        }
        boolean popupTrigger = false;
        // && binds tighter than ||, so this is true for the right button, or for the left button
        // with control held.
        if (button == MouseEvent.BUTTON3 || button == MouseEvent.BUTTON1 && (modifier & InputEvent.CTRL_MASK) != 0) {
            popupTrigger = true;
        }

        postMouseEvent(absoluteX, absoluteY, x, y, deltaX, deltaY, clickCount, eventId, button, timestamp, modifier,
                popupTrigger);
    }

    private void postMouseEvent(int absoluteX, int absoluteY, int x, int y, int deltaX, int deltaY, int clickCount,
                                int eventId, int button, long timestamp, int modifier, boolean popupTrigger) {
        SwingUtilities.invokeLater(() -> {
            Point eventPoint = new Point(absoluteX, absoluteY);
            // The screen point becomes component coordinates for the event, while the native x and
            // y are passed on unchanged as the second point.
            SwingUtilities.convertPointFromScreen(eventPoint, CGLVideoComponent.this);
            MouseEvent e = new DualPointMouseEvent(CGLVideoComponent.this, eventId, timestamp, modifier, eventPoint.x,
                    eventPoint.y, absoluteX, absoluteY, x, y, deltaX, deltaY, clickCount, popupTrigger, button);
            dispatchEvent(e);
            /*
             * Fire synthetic CLICKED event.
             */
            if (eventId == MouseEvent.MOUSE_RELEASED && mouseDownPending) {
                mouseDownPending = false;
                dispatchEvent(new DualPointMouseEvent(CGLVideoComponent.this, MouseEvent.MOUSE_CLICKED, timestamp,
                        modifier, eventPoint.x, eventPoint.y, absoluteX, absoluteY, x, y, deltaX, deltaY, clickCount,
                        popupTrigger, button));
            }
        });
    }

    private void dispatchNSScrollWheelEvent(int nsEventType, int absoluteX, int absoluteY, int x, int y, int deltaX,
                                            int deltaY, float lineX, float lineY) {
        final long timestamp = System.currentTimeMillis();
        SwingUtilities.invokeLater(() -> {
            int modifier = 0;
            int clickCount = 0;
            boolean popupTrigger = false;
            int button = 0;

            // Whole lines, truncated: lineY -2.6 gives rotation 2 and direction -1, and a value of
            // 0.7 gives rotation 0.
            final int wheelRotation = (int) Math.abs(lineY);
            final int ccw = (int) Math.signum(lineY);
            Point eventPoint = new Point(absoluteX, absoluteY);
            SwingUtilities.convertPointFromScreen(eventPoint, CGLVideoComponent.this);
            MouseWheelEvent e = new DualPointMouseWheelEvent(CGLVideoComponent.this, MouseEvent.MOUSE_WHEEL, timestamp,
                    modifier, eventPoint.x, eventPoint.y, absoluteX, absoluteY, x, y, deltaX, deltaY, clickCount,
                    popupTrigger, button, wheelRotation, ccw);
            dispatchEvent(e);
        });
    }

    private void prepareOpenGL() {
        renderer.renderScene();
    }

    private boolean drawFrame(int width, int height) {
        /*
         * Off the main thread, render only when a redraw is pending.
         */
        if (!isMainThread0() && !needsRedraw) {
            return false;
        }
        // Cleared before rendering, so a buffer pushed during rendering sets it again and gets its
        // own frame.
        needsRedraw = false;
        renderer.renderWithSize(width, height);
        return true;
    }

    private void clearGLContext() {
        renderer.disposePrograms();
    }

    /**
     * Swing painting is empty because the picture comes from the native context. paint only
     * requests a redraw.
     */
    @Override
    public void paintAll(Graphics g) {
    }

    @Override
    public void paint(Graphics g) {
        needsRedraw = true;
    }

    @Override
    public void update(Graphics g) {
    }

    private native long init0(long aViewPtr);

    private native void setFrame0(long aViewPtr, long aContextPtr, int aX, int aY, int aWidth, int aHeight);

    final native void show0(long aViewPtr, long aContextPtr);

    final native void hide0(long aViewPtr, long aContextPtr);

    private native void release0(long aViewPtr, long aContextPtr);

    private static native boolean isMainThread0();

    @Override
    public VideoStream getStream() {
        return renderer.getScene();
    }

    @Override
    public final void pushBuffer(MediaBuffer buffer) {
        // Set before the buffer is submitted, so the render path does not miss it.
        needsRedraw = true;
        renderer.submitBuffer(buffer);
    }

    @Override
    public <T> T unwrap(Class<T> aType) {
        return renderer.getProgram(aType);
    }

    private void onFullScreenActiveStateChange(final boolean aActive) {
        // The swap succeeds only when the state really changes. Listeners then get the old and new
        // values on the event thread.
        if (fullScreenActive.compareAndSet(!aActive, aActive)) {
            log.debug("onFullScreenActiveStateChange {}", aActive);
            SwingUtilities.invokeLater(() -> fullScreenListeners.fire(!aActive, aActive));
        }
    }

    @Override
    public boolean isActive() {
        // Without a context the component reports that it is not in full screen.
        if (contextPtr != 0) {
            return isFullScreen0(contextPtr);
        }
        return false;
    }

    private native boolean isFullScreen0(long aContext);

    @Override
    public void activate() {
        if (contextPtr != 0) {
            toggleFullScreen0(viewPtr, contextPtr);
        }
    }

    public void exitFullScreen() {
        if (contextPtr != 0) {
            exitFullScreen0(viewPtr, contextPtr);
        }
    }

    private native void toggleFullScreen0(long aViewPtr, long aContext);

    private native void exitFullScreen0(long aViewPtr, long aContext);

    private native void hideCursor0(long aContext);

    @Override
    public void reset() {
        // Hides the cursor, but only while a context exists.
        if (contextPtr != 0) {
            hideCursor0(contextPtr);
        }
    }

    @Override
    public void setChangeListener(ChangeListener2<Boolean> aListener) {
        fullScreenListeners.add(aListener);
    }

    @Override
    public void dispose() {
        // Disposes only the render pipeline. The native context is released separately in
        // removeNotify.
        renderer.dispose();
    }
}
