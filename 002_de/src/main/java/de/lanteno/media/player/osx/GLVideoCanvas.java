/*
 * Embeds a native OpenGL video view in a Swing component and renders decoded frames through an
 * ordered chain of filter stages. accept keeps a single retained frame. paint only marks a frame
 * as ready. drawFrame passes the held frame through every stage and flushes the current CGL
 * context. setSource flags a reconfiguration, which drawFrame carries out on its next call instead
 * of drawing. addNotify and removeNotify create and release the native view, the dispatch methods
 * turn native mouse and scroll codes into AWT events on the event thread, and renderLock guards
 * the shared frame state.
 */
package de.lanteno.media.player.osx;

import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.OpenGL;
import de.lanteno.jni.PackagePath;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.opengl.ClearMask;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.FieldOrderHolder;
import de.lanteno.media.player.FrameSink;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.PlaybackFlags;
import de.lanteno.media.player.PlayerControls;
import de.lanteno.media.player.Renderer;
import de.lanteno.media.player.filter.FrameFilter;
import de.lanteno.media.player.hwaccel.GlVideoRenderer;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.media.player.hwaccel.IOSurfaceUploader;
import de.lanteno.media.player.hwaccel.LetterboxOverlay;
import de.lanteno.media.player.hwaccel.RectOverlay;
import de.lanteno.util.ClassLookup;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.peer.ComponentPeer;
import java.awt.peer.FramePeer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PackagePath(path = "de.lanteno.media.components")
public class GLVideoCanvas extends JComponent implements PlaybackController {

    public static Logger logger = LoggerFactory.getLogger(GLVideoCanvas.class);
    
    /**
     * Processing order for configure, process and dispose: uploader, then the histogram stage if
     * supported, then the GL renderer, letterbox and rectangle overlays; each stage receives the
     * previous stage's output.
     */
    private List<FrameFilter> stages = new ArrayList<FrameFilter>();
    /**
     * Lookup table for getService; the GL renderer is registered under four interface keys, so all
     * of them return the same instance.
     */
    private final Map<Class<?>, Object> stagesByType = new LinkedHashMap<Class<?>, Object>();


    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------
    
    long nsWindowPtr;
    private Window window;
    /**
     * Handle returned by init0 and passed back to every native call that targets this view.
     */
    long nativeHandle;
    private VideoTrack pixelFormat;
    private ReentrantLock renderLock = new ReentrantLock();
    private boolean disposed;
    /**
     * Set by accept when a new frame is held and by paint; while true, accept drops incoming
     * frames, so at most one undrawn frame is kept.
     */
    private boolean frameReady;
    /**
     * Set by setSource so the next drawFrame rebuilds the stages instead of drawing.
     */
    private boolean needsSetup;
    /**
     * Owned reference: it is released before being replaced, after each stage hands back its
     * output, and in removeNotify.
     */
    private MediaBuffer currentFrame;
    private boolean buttonDown;
    
    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    
    static {
        try {
            // Rethrowing makes class initialization fail, so no instance can exist without the
            // native methods bound.
            System.load(ClassLookup.lookup(GLVideoCanvas.class, "libplayer.dylib"));
        } catch (IllegalArgumentException ex) {
            logger.error("Native library 'libplayer.dylib' not found", ex);
            throw ex;
        }
    }
    
    public GLVideoCanvas() {
        IOSurfaceUploader uploader = new IOSurfaceUploader();
        stages.add(uploader);
        
        if (HistogramAccelerator.isSupported()) {
            HistogramAccelerator accelerator = new HistogramAccelerator();
            stages.add(accelerator);
            stagesByType.put(FrameSink.class, accelerator);
        }
        
        GlVideoRenderer glRenderer = new GlVideoRenderer();
        stagesByType.put(PlayerControls.class, glRenderer);
        stages.add(glRenderer);
        
        stagesByType.put(FieldOrderHolder.class, glRenderer);
        glRenderer.addFieldOrderListener((x, y) -> repaint());
        
        stagesByType.put(Pausable.class, glRenderer);
        stagesByType.put(PlaybackFlags.class, glRenderer);
        
        LetterboxOverlay letterbox = new LetterboxOverlay();
        stages.add(letterbox);
        stagesByType.put(Renderer.class, letterbox);
        
        RectOverlay rectOverlay = new RectOverlay();
        stages.add(rectOverlay);

        addAncestorListener(new CanvasAncestorListener(this));
        addComponentListener(new CanvasResizeListener(this));
    }

    @Override
    public void addNotify() {
        renderLock.lock();
        try {
            // Re-adding after removeNotify clears the disposed flag so accept takes frames again.
            disposed = false;
            this.window = SwingUtilities.getWindowAncestor(this);
            // Without a window ancestor nsWindowPtr keeps its earlier value, which is 0 on a fresh
            // instance, and init0 still runs.
            if (window != null) {
                this.nsWindowPtr = getNSWindowPtr(this.window);
            }
            nativeHandle = init0(this.nsWindowPtr);
            super.addNotify();
        } finally {
            renderLock.unlock();
        }
    }

    @Override
    public void removeNotify() {
        // Frame and native resources are released under the lock so a concurrent drawFrame or
        // accept sees disposed set and stops touching them.
        super.removeNotify();
        renderLock.lock();
        try {
            disposed = true;
            if (currentFrame != null) {
                currentFrame.release();
                currentFrame = null;
            }
            release0(nsWindowPtr, nativeHandle);
        }
        finally {
            renderLock.unlock();
        }
    }
    
    final void updateFrame() {
        Point point = getAbsoluteLocation();
        Dimension size = getSize();
        // y = windowHeight - clipHeight - yPos
        setFrame0(nsWindowPtr, nativeHandle, point.x, window.getHeight() - size.height - point.y, size.width, size.height);
    }

    /**
     * Adds each ancestor's offset up to but not including the Window, so a child at (10, 5) inside
     * a panel at (20, 30) yields (30, 35).
     */
    private Point getAbsoluteLocation() {
        Point location = getLocation();
        Container parent = getParent();
        while (parent != null && !(parent instanceof Window)) {
            location.x += parent.getX();
            location.y += parent.getY();
            parent = parent.getParent();
        }
        return location;
    }

    /**
     * Reads the native window pointer reflectively from the frame peer's platform window; any peer
     * that is not a FramePeer, or any reflection failure, yields 0.
     */
    private static long getNSWindowPtr(Window window) {
        ComponentPeer peer = window.getPeer();
        if (peer != null && peer instanceof FramePeer) {
            FramePeer target = (FramePeer) peer;
            try {
                Object obj = target.getClass().getDeclaredMethod("getPlatformWindow").invoke(target);
                return (Long) obj.getClass().getDeclaredMethod("getNSWindowPtr").invoke(obj);
            } catch (Exception e) {
                // platform window not reachable through reflection
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Codes 1 to 4 are presses and releases of button 1 and button 3, 5 is a move, 6 and 7 are
     * drags with those buttons, and 8 and 9 are enter and exit; any other code is logged and
     * ignored.
     */
    private void dispatchNSMouseEvent(int eventType, int x, int y, int clickCount, int modifiers) {
        int id;
        int button = MouseEvent.NOBUTTON;
        switch (eventType) {
        case 1:
            id = MouseEvent.MOUSE_PRESSED;
            button = MouseEvent.BUTTON1;
            buttonDown = true;
            break;
        case 2:
            id = MouseEvent.MOUSE_RELEASED;
            button = MouseEvent.BUTTON1;
            break;
        case 3:
            id = MouseEvent.MOUSE_PRESSED;
            button = MouseEvent.BUTTON3;
            buttonDown = true;
            break;
        case 4:
            id = MouseEvent.MOUSE_RELEASED;
            button = MouseEvent.BUTTON3;
            break;
        case 5:
            id = MouseEvent.MOUSE_MOVED;
            break;
        case 6:
            id = MouseEvent.MOUSE_DRAGGED;
            button = MouseEvent.BUTTON1;
            break;
        case 7:
            id = MouseEvent.MOUSE_DRAGGED;
            button = MouseEvent.BUTTON3;
            break;
        case 8:
            id = MouseEvent.MOUSE_ENTERED;
            break;
        case 9:
            id = MouseEvent.MOUSE_EXITED;
            break;
        default:
            logger.debug("Unknown event type: " + eventType);
            return;
        }
        
        long nanos = System.currentTimeMillis();
        // map native modifier flags to AWT input masks
        int mod = 0;
        // Bits 17 to 20 of the native flags become shift, ctrl, alt and meta in that order.
        if ((modifiers & (1 << 17)) != 0) {
            mod |= InputEvent.SHIFT_MASK;
        }
        if ((modifiers & (1 << 18)) != 0) {
            mod |= InputEvent.CTRL_MASK;
        }
        if ((modifiers & (1 << 19)) != 0) {
            mod |= InputEvent.ALT_MASK;
        }
        if ((modifiers & (1 << 20)) != 0) {
            mod |= InputEvent.META_MASK;
        }
        
        // A button-3 event, or a button-1 event with ctrl held, is flagged as a popup trigger.
        boolean popupTrigger = button == MouseEvent.BUTTON3 || (button == MouseEvent.BUTTON1 && (mod & InputEvent.CTRL_MASK) != 0);
        
        final MouseEvent event = new MouseEvent(this, id, nanos, mod, x, y, clickCount, popupTrigger, button);
        // Events are queued onto the Swing event thread rather than dispatched on the calling
        // thread.
        SwingUtilities.invokeLater(() -> dispatchEvent(event));
        // a release following a press also produces a click
        if (id == MouseEvent.MOUSE_RELEASED && buttonDown) {
            buttonDown = false;
            final MouseEvent clickEvent = new MouseEvent(this, MouseEvent.MOUSE_CLICKED, nanos, mod, x, y, clickCount, popupTrigger, button);
            SwingUtilities.invokeLater(() -> dispatchEvent(clickEvent));
        }
        
    }
    
    /**
     * Only preciseY is used, truncated toward zero as the wheel rotation: 2.7 gives 2 and -0.5
     * gives 0; preciseX and id are ignored.
     */
    private void dispatchNSScrollWheelEvent(int id, int x, int y, float preciseX, float preciseY) {
        final long nanos = System.currentTimeMillis();
        final MouseWheelEvent event = new MouseWheelEvent(
            this, 
            MouseEvent.MOUSE_WHEEL, nanos, 0, 
            x, y, 
            0, 
            false, 
            MouseWheelEvent.WHEEL_UNIT_SCROLL, (int) preciseY, 0);
        SwingUtilities.invokeLater(() -> dispatchEvent(event));
    }
    
    private void prepareOpenGL() {
        renderLock.lock();
        needsSetup = false;
        
        FrameContextBuilder builder = new FrameContextBuilder();
        builder.setVideoTrack(pixelFormat);
        // RenderSize here is built from the track's profile and level, while drawFrame later sets
        // it from the drawable's width and height.
        RenderSize renderSize = new RenderSize(pixelFormat.getProfile(), pixelFormat.getLevel());
        builder.setMetadata(RenderSize.class, renderSize);
        
        try {
            GL.clearColor(0, 0, 0, 1.0f);
            
            VideoTrack newTrack = builder.build();
            // Each stage configures from the track returned by the stage before it.
            for (FrameFilter stage : stages) {
                newTrack = stage.configure(newTrack);
            }
        } catch (Exception ex) {
            logger.error("Failed configuring render program", ex);
        } finally {
            renderLock.unlock();
        }
    }
    
    private void drawFrame(int width, int height) {
        renderLock.lock();
        try {
            // A pending setup disposes every stage, rebuilds them and clears to black, skipping
            // this frame's draw.
            if (needsSetup) {
                needsSetup = false;
                for (FrameFilter stage : stages) {
                    stage.dispose();
                }
                prepareOpenGL();
                GL.clear(ClearMask.GL_COLOR_BUFFER_BIT);
                return;
            }
            // Drawing goes ahead on the native main thread even without a new frame, so the last
            // frame is redrawn there.
            if (isMainThread0() || frameReady) {
                frameReady = false;
                if (currentFrame != null && !disposed) {
                    
                    // Rebuilds the frame with the track, frame parameters and current drawable
                    // size attached so stages can scale to the view.
                    MediaBufferBuilder bb = MediaBufferBuilder.of(currentFrame, MetadataMode.PROPAGATE);
                    bb.setMetadata(MediaTrack.class, currentFrame.get(MediaTrack.class));
                    bb.setMetadata(FrameParams.class, currentFrame.get(FrameParams.class));
    
                    RenderSize renderSize = new RenderSize(width, height);
                    bb.setMetadata(RenderSize.class, renderSize, MetadataMode.PROPAGATE);
                    
                    currentFrame = bb.buildAndRetainSource();
                    
                    for (FrameFilter stage : stages) {
                        MediaBuffer retainedFrame = stage.process(currentFrame);
                        // Each stage returns a new reference, so the input is released and the
                        // output becomes the held frame; the final stage's output stays in
                        // currentFrame for the next draw.
                        currentFrame.release();
                        currentFrame = retainedFrame;
                    }
                    
                    OpenGL.CGLFlushDrawable(CGLCurrent.CGLGetCurrentContext());
                } else {
                    // With no frame, or after disposal, the view is cleared to the black set in
                    // prepareOpenGL.
                    GL.clear(ClearMask.GL_COLOR_BUFFER_BIT);
                }
            } 
        }
        catch (Exception e) {
            logger.error("drawInCGLContext failed: ", e);
        } finally {
            renderLock.unlock();
        }
    }
    
    /**
     * Painting is left to the native view, so Swing's paintAll and update draw nothing.
     */
    @Override
    public void paintAll(Graphics g) {
    }
    
    @Override
    public void paint(Graphics g) {
        renderLock.lock();
        // Marks a redraw as pending so the next drawFrame draws the held frame off the main thread
        // too.
        frameReady = true;
        renderLock.unlock();
    }
    
    @Override
    public void update(Graphics g) {
    }
    
    // -------------------------------------------------------------------------
    // Native methods
    // -------------------------------------------------------------------------

    private native long init0(long window);
    private native void setFrame0(long window, long nsViewPtr, int x, int y, int width, int height);
    final native void show0(long window, long ptr);
    final native void hide0(long window, long ptr);
    private native void release0(long window, long ptr);
    private static native boolean isMainThread0();

    

    @Override
    public void setSource(VideoTrack pixelFormat) {
        logger.debug("Initializing video renderer with pixel format: {}", pixelFormat.getPixelFormat());
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Each preferred dimension is capped at the screen size.
        setPreferredSize(new Dimension(Math.min(pixelFormat.getRefFrames(), screenSize.width), Math.min(pixelFormat.getDelay(), screenSize.height)));
        
        this.pixelFormat = pixelFormat;
        renderLock.lock();
        needsSetup = true;
        renderLock.unlock();
    }
    
    @Override
    public final void accept(MediaBuffer frame) {
        renderLock.lock();
        try {
            if (!disposed) {
                if (!frameReady) {
                    if (currentFrame != null) {
                        currentFrame.release();
                    }
                    currentFrame = frame.retain();
                    frameReady = true;
                } else {
                    logger.trace("Skipping buffer {}", frame.getPts().ticks);
                }
            } else {
                logger.debug("Renderer disposed");
            }
        } finally {
            renderLock.unlock();
        }
    }

    @Override
    public void dispose() {
    }
    
    @Override
    public <T> T getService(Class<T> serviceType) {
        // Returns null for a type with no registered stage.
        return (T) stagesByType.get(serviceType);
    }

    public boolean isFullScreen() {
        return isFullScreen0(nativeHandle);
    }
    
    private native boolean isFullScreen0(long nativeHandle);

    public void toggleFullScreen() {
        toggleFullScreen0(nsWindowPtr, nativeHandle);
    }
    
    private native void toggleFullScreen0(long window, long nativeHandle);
}
