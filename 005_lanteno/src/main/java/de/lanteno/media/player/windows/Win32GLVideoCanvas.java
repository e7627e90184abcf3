package de.lanteno.media.player.windows;

import com.google.common.base.Preconditions;

import de.lanteno.base.ValueListener;
import de.lanteno.base.ValueListeners;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GLConstants;
import de.lanteno.media.av.opengl.GLExtensions;
import de.lanteno.media.av.opengl.UnsupportedGLVersionException;
import de.lanteno.media.av.video.VideoSource;
import de.lanteno.media.player.VideoSink;
import de.lanteno.media.player.display.FullScreenCapable;
import de.lanteno.media.player.display.GLVideoRenderer;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canvas that draws video with OpenGL on its own render thread and can move itself into a separate
 * full screen frame; while full screen it passes key events on to the original window and its menu
 * bar.
 */
public class Win32GLVideoCanvas extends Canvas implements VideoSink, FullScreenCapable, KeyEventDispatcher,
        HierarchyListener {

    private static final Dimension MINIMUM_SIZE = new Dimension(10, 10);
    private static final boolean ENABLED = true;

    public static Logger LOG = LoggerFactory.getLogger(Win32GLVideoCanvas.class);
    private final ValueListeners<Boolean> fullScreenListeners = new ValueListeners<>();
    private final GLVideoRenderer renderer = new GLVideoRenderer(this, LOG);
    private long glContext;
    private ScheduledExecutorService renderExecutor;
    private JFrame fullScreenFrame;
    private ComponentPanel container;
    private boolean fullScreenTransitionInProgress;
    private Cursor savedCursor;
    // whether the graphics device supports exclusive full screen mode
    private boolean fullScreenSupported;
    private Window originalWindow;

    static {
        // Loads the native library before any native method of this class can be called.
        NativeLibraryLoader.initialize();
    }

    public Win32GLVideoCanvas(VideoSource source) {
        renderer.setSource(source);
        addMouseMotionListener(new CanvasMouseMotionListener(this));
    }

    /**
     * Try to consume the given keystroke for any of the application menu's components.
     *
     * @param menuBar    the full application menu
     * @param stroke     the current strokeType to use
     * @param e          the key event
     * @param keyPressed true if the event is a key press
     */
    private static void consumeMenuKey(JMenuBar menuBar, KeyStroke stroke, KeyEvent e, boolean keyPressed) {
        // Menu accelerators are registered under WHEN_IN_FOCUSED_WINDOW, so only that input map is
        // searched.
        if (dispatchToMenuBar(menuBar, stroke, e, JComponent.WHEN_IN_FOCUSED_WINDOW, keyPressed)) {
            e.consume();
        }
    }

    /**
     * Dispatch a keystroke to an individual component
     */
    private static boolean dispatchToComponent(JComponent component, KeyStroke stroke, KeyEvent e,
                                               int condition, boolean keyPressed) {
        final InputMap map = component.getInputMap(condition);
        final ActionMap am = component.getActionMap();
        // A disabled component, or one without input or action maps, never takes the keystroke.
        if (map != null && am != null && component.isEnabled()) {
            final Object binding = map.get(stroke);
            final Action action = (binding == null) ? null : am.get(binding);
            if (action != null) {
                // notifyAction returns false for a disabled action, so a bound but disabled action
                // leaves the event unconsumed.
                return SwingUtilities.notifyAction(action, stroke, e, component, e.getModifiersEx());
            }
        }
        return false;
    }

    /**
     * Try to dispatch a single keystroke for an entire menu bar
     *
     * @param menuBar    full menu bar from the application
     * @param stroke     the strokeType to consume
     * @param e          the corresponding key event
     * @param condition  the WHEN_ condition that it should satisfy
     * @param keyPressed true if the event is a key press
     * @return true if the event was consumed for the menu
     */
    private static boolean dispatchToMenuBar(JMenuBar menuBar, KeyStroke stroke, KeyEvent e,
                                             int condition, boolean keyPressed) {
        boolean result;
        result = dispatchToComponent(menuBar, stroke, e,
                condition, keyPressed);
        // The menu bar's own bindings come first; only if none matches are the menus searched,
        // stopping at the first that takes the keystroke.
        if (!result) {
            for (MenuElement element : menuBar.getSubElements()) {
                if (dispatchToMenuElement(element, stroke, e, condition, keyPressed)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Try to dispatch a keystroke to the indicated menu element
     *
     * @param element    base menu element
     * @param condition  the WHEN_ condition it should satisfy
     * @param keyPressed true if the event is a key press
     * @return true if the keystroke was successfully consumed
     */
    private static boolean dispatchToMenuElement(MenuElement element, KeyStroke stroke, KeyEvent e,
                                                 int condition, boolean keyPressed) {
        if (element == null) {
            return false;
        }
        final Component c = element.getComponent();
        // Popup menus are searched even when hidden because the items of a closed menu sit in its
        // invisible popup and their accelerators must still fire; other hidden or disabled
        // elements are skipped with their whole subtree.
        if (c != null && (c.isVisible() || c instanceof JPopupMenu) && c.isEnabled()) {
            if (c instanceof JComponent && dispatchToComponent((JComponent) c, stroke, e, condition, keyPressed)) {
                return true;
            }
            for (MenuElement elm : element.getSubElements()) {
                if (dispatchToMenuElement(elm, stroke, e, condition, keyPressed)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Dimension getMinimumSize() {
        return MINIMUM_SIZE;
    }

    @Override
    public void addNotify() {
        // The render thread takes the same lock, so it never sees the GL context or executor half
        // set up.
        synchronized (getTreeLock()) {
            LOG.debug("addNotify, fullScreenTransitionInProgress={}", fullScreenTransitionInProgress);
            super.addNotify();
            // During a full screen transition the canvas is only moving between containers, so the
            // device check from the first attach is kept.
            if (!fullScreenTransitionInProgress) {
                final GraphicsConfiguration gc =
                        getGraphicsConfiguration();
                fullScreenSupported = gc.getDevice().isFullScreenSupported();

                LOG.debug("Full screen supported = {}", fullScreenSupported);
            }

            // A new native context is created on every attach, including the moves into and out of
            // the full screen frame, because removeNotify disposes it.
            glContext = initGL0();

            // Only one render thread may exist; removeNotify must have shut down and cleared the
            // previous one.
            Preconditions.checkState(renderExecutor == null);

            renderExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setName("RenderVideo");
                return t;
            });
            // The first frame comes after 100 ms, then each frame starts 1 ms after the previous
            // one finished, so the frame rate follows render time.
            renderExecutor.scheduleWithFixedDelay(this::renderFrame, 100, 1, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void removeNotify() {
        synchronized (getTreeLock()) {
            LOG.debug("removeNotify, fullScreenTransitionInProgress={}", fullScreenTransitionInProgress);
            // Zero means no context exists, so there is no thread to stop and nothing to dispose.
            if (glContext != 0) {
                try {
                    // The thread is stopped before the context is disposed. A render task waiting
                    // for the tree lock held here sees the interrupt once it gets the lock and
                    // returns without drawing.
                    renderExecutor.shutdownNow();

                    renderExecutor.awaitTermination(50, TimeUnit.MILLISECONDS);
                    renderExecutor = null;
                } catch (InterruptedException e) {
                }

                disposeGL0(glContext);
                glContext = 0;
            }
            // Removing the canvas outside a transition, for instance when its window goes away,
            // also leaves full screen so the full screen frame does not remain.
            if (!fullScreenTransitionInProgress && isFullScreen()) {
                exitFullScreen();
            }
        }
        super.removeNotify();
    }

    @Override
    public void update(Graphics g) {
        // Routed straight to paint so AWT does not clear the background over the GL output.
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        // Do nothing as we handle all painting in our renderExecutor thread
    }

    private void prepareOpenGL() {
        GL.initialize();
        // Check OpenGL version
        int major = GL.getInteger(GLConstants.GL_MAJOR_VERSION);
        int minor = GL.getInteger(GLConstants.GL_MINOR_VERSION);

        GLExtensions.load();

        // At least OpenGL 3.3 is required: 3.2 or 2.1 is rejected, 4.0 passes.
        if (major < 3 || major == 3 && minor < 3) {
            throw new UnsupportedGLVersionException("3.3", major + "." + minor);
        }
        renderer.initialize();
    }

    private void renderFrame() {
        // Wait until this component is actually added to a valid container
        synchronized (getTreeLock()) {
            if (Thread.interrupted())
                return;

            // An invalid component is skipped; the next scheduled run tries again.
            if (!isValid())
                return;

            // The context is made current for every frame and always released in finally. An
            // exception from render suppresses all later runs of a task scheduled with fixed
            // delay.
            beginGL0(glContext);
            try {
                // Width and height are in logical units; the display scale turns them into device
                // pixels, e.g. 800x450 at 1.5 gives a 1200x675 viewport, truncated by the int
                // cast.
                AffineTransform transform = getGraphicsConfiguration().getDefaultTransform();

                // Size of the canvas in device pixels
                int viewportX = (int) (getWidth() * transform.getScaleX());
                int viewportY = (int) (getHeight() * transform.getScaleY());

                renderer.render(viewportX, viewportY);
            } finally {
                endGL0(glContext);
            }
        }
    }

    private void clearGLContext() {
        renderer.clearContext();
    }

    @Override
    public VideoSource getSource() {
        return renderer.getSource();
    }

    @Override
    public void pushBuffer(Buffer buffer) {
        renderer.pushBuffer(buffer);
    }

    @Override
    public <T> T getFeature(Class<T> feature) {
        return renderer.getFeature(feature);
    }

    @Override
    public void dispose() {
        LOG.debug("Dispose called");
        if (renderer != null)
            renderer.dispose();
    }

    @Override
    public boolean isFullScreen() {
        // Full screen state is defined only by whether the full screen frame exists.
        return fullScreenFrame != null;
    }

    @Override
    public void toggleFullScreen() {
        // Must run on the event dispatch thread, as it creates, shows and disposes Swing frames.
        Preconditions.checkState(SwingUtilities.isEventDispatchThread());

        synchronized (getTreeLock()) {
            if (isFullScreen()) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
        }
    }

    private void enterFullScreen() {
        LOG.debug("Entering full screen mode");
        Container p = getParent();
        // Only a canvas whose parent is a ComponentPanel can go full screen; otherwise the call
        // only logs.
        if (!(p instanceof ComponentPanel)) {
            LOG.warn("Win32GLVideoCanvas must be embedded in a Win32FullScreenContainer for fullscreen support");
            return;
        }
        container = (ComponentPanel) p;

        originalWindow = SwingUtilities.getWindowAncestor(container);

        final GraphicsConfiguration gc =
                getGraphicsConfiguration();
        fullScreenFrame = new JFrame(gc);

        Container c = fullScreenFrame.getContentPane();
        c.setLayout(new GridLayout(1, 1));
        fullScreenFrame.setResizable(false);
        fullScreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        fullScreenFrame.setUndecorated(true);
        fullScreenFrame.setFocusable(true);
        fullScreenFrame.setFocusableWindowState(true);

        if (fullScreenSupported) {
            originalWindow.setVisible(false);

            // Tells removeNotify not to leave full screen and addNotify to keep
            // fullScreenSupported while the canvas moves.
            fullScreenTransitionInProgress = true;

            try {
                // Adding the canvas to the new frame removes it from its old parent, which
                // disposes its GL context; a new one is created once the frame is displayed.
                c.add(this);

                final GraphicsDevice device = gc.getDevice();

                device.setFullScreenWindow(fullScreenFrame);
            } finally {
                fullScreenTransitionInProgress = false;
            }
        } else {
            Rectangle bounds = gc.getBounds();
            // Fake full screen uses the screen bounds, made one pixel taller ...
            bounds.height++;

            // ... then hiding the original frame
            originalWindow.setVisible(false);

            fullScreenTransitionInProgress = true;

            try {
                c.add(this);

                // ... changing our full screen frame to the dimensions above ...
                fullScreenFrame.setBounds(bounds);
                // ... making the full screen frame visible ...
                fullScreenFrame.setVisible(true);
                fullScreenFrame.toFront();
                // Focus is requested so that dispatchKeyEvent finds the full screen frame as focus
                // owner.
                fullScreenFrame.requestFocusInWindow();
            } finally {
                fullScreenTransitionInProgress = false;
            }
        }

        // Make sure we have key events forwarded properly to the key event manager

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

        // Notify possible listeners that we have just transitioned into full screen mode
        fullScreenListeners.fireValueChanged(false, true);

        // Listen for hierarchy changes of the original container as well
        container.addHierarchyListener(this);
    }

    private void exitFullScreen() {
        LOG.debug("Exiting full screen mode");
        // The field is cleared first so isFullScreen is false during the move back and while
        // listeners run; the old frame is disposed only after the canvas has left it.
        JFrame oldFullScreenFrame = fullScreenFrame;

        fullScreenFrame = null;

        // Keeps removeNotify from calling exitFullScreen again while the canvas leaves the full
        // screen frame.
        fullScreenTransitionInProgress = true;

        // Stop forwarding key events
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

        // Remove hierarchy listener
        container.removeHierarchyListener(this);

        restoreCursor();

        try {
            if (fullScreenSupported) {
                // Switch full screen off
                final GraphicsConfiguration gc =
                        getGraphicsConfiguration();
                final GraphicsDevice device = gc.getDevice();

                // Exclusive mode is released before the canvas is moved back.
                device.setFullScreenWindow(null);
            }

            // Re-add this component to the non-full screen component
            container.add(this);

            // Lays the canvas out again; renderFrame draws nothing while it is invalid.
            container.validate();

            originalWindow.setVisible(true);
        } finally {
            fullScreenTransitionInProgress = false;
        }

        // Dispose of the full screen frame
        oldFullScreenFrame.dispose();

        // Cleared so the next enterFullScreen looks up the parent and window anew.
        container = null;
        originalWindow = null;

        fullScreenListeners.fireValueChanged(true, false);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent e) {

        // Check if we're in the full screen frame and also forward this event to the main
        // frame's JMenuBar so that keystrokes for menus and menu items are properly handled.
        LOG.trace("Got key event {}", e);
        final boolean skipSuperclassDispatch;
        final Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // Only events whose focus owner is the full screen frame or inside it are handled here;
        // for all others false lets normal dispatch go on.
        if (target != null && ((target == fullScreenFrame) || (SwingUtilities.getWindowAncestor(target) == fullScreenFrame))) {
            // Redispatch this event to the original container of the canvas.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(container, e);
            // The event was redispatched to the container, so normal dispatch of it stops here.
            skipSuperclassDispatch = true;
            LOG.trace("Key Event consumed by target: {}", e.isConsumed());
            // Whatever the container left unconsumed is offered to the original window's menu bar,
            // which is not part of the full screen frame.
            if (!e.isConsumed() && originalWindow != null && originalWindow instanceof JFrame) {

                final boolean keyPressed = e.getID() == KeyEvent.KEY_PRESSED;
                KeyStroke extendedKeyStroke = null, basicKeyStroke;

                // select appropriate keystroke handling (virtual key code vs. caught character)
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    // Typed events carry a character rather than a key code.
                    basicKeyStroke = KeyStroke.getKeyStroke(e.getKeyChar());
                } else {
                    if (e.getKeyCode() != e.getExtendedKeyCode()) {
                        extendedKeyStroke = KeyStroke.getKeyStroke(e.getExtendedKeyCode(),
                                e.getModifiersEx(), !keyPressed);
                    }
                    // The last argument makes a KEY_RELEASED event match release bindings and a
                    // KEY_PRESSED event match press bindings.
                    basicKeyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiersEx(),
                            !keyPressed);
                }
                // consume keystroke for app menu
                final JMenuBar am = ((JFrame) originalWindow).getJMenuBar();
                if (am != null && am.isEnabled()) {
                    // The extended key code is tried first when it gives a different stroke; the
                    // basic stroke is tried only if that did not consume the event.
                    final boolean tryExtended = extendedKeyStroke != null && !extendedKeyStroke.equals(basicKeyStroke);
                    if (tryExtended) {
                        consumeMenuKey(am, extendedKeyStroke, e, keyPressed);
                    }
                    if (!tryExtended || !e.isConsumed()) {
                        consumeMenuKey(am, basicKeyStroke, e, keyPressed);
                    }
                    if (e.isConsumed()) {
                        // skip the superclass propagation
                        return true;
                    }
                }
                LOG.trace("Key Event consumed by main app's menu: {}", e.isConsumed());
            }
        } else {
            skipSuperclassDispatch = false;
            LOG.trace("Focus is outside the fullscreen window, ignoring: {}", target);
        }

        return skipSuperclassDispatch;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("hierarchyChanged isShowing={}, isDisplayable={}, parent={}: {}",
                    container.isShowing(), container.isDisplayable(), container.getParent(), e.paramString());
        }
        // Events arriving after full screen has ended are ignored.
        if (!isFullScreen()) {
            LOG.debug("No longer in full screen mode");
            return;
        }

        // Leave full screen mode once the original container is hidden, no longer displayable or detached
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
            if (!container.isShowing()) {
                // The exit is queued on the event dispatch thread; exitFullScreenIfActive checks
                // again because several events can queue it.
                SwingUtilities.invokeLater(this::exitFullScreenIfActive);
            }
        }
        if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0
                || (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0) {
            if (!container.isDisplayable() || container.getParent() == null) {
                SwingUtilities.invokeLater(this::exitFullScreenIfActive);
            }
        }
    }

    private void exitFullScreenIfActive() {
        if (!isFullScreen()) {
            LOG.debug("No longer in full screen mode");
            return;
        }
        exitFullScreen();
    }

    /**
     * Restores the cursor saved by {@link #hideCursor()}.
     */
    final void restoreCursor() {
        if (savedCursor != null) {
            // Restore cursor
            LOG.debug("Showing cursor");
            setCursor(savedCursor);
            savedCursor = null;
        }
    }

    @Override
    public void hideCursor() {
        Preconditions.checkState(SwingUtilities.isEventDispatchThread());

        LOG.debug("Hiding cursor");

        // Saved so restoreCursor, called when leaving full screen, can put it back.
        savedCursor = getCursor();
        // Hide the cursor by replacing it with a transparent 1x1 custom cursor
        setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE),
                new Point(0, 0), null));
    }

    @Override
    public void addFullScreenListener(ValueListener<Boolean> callback) {
        fullScreenListeners.addListener(callback);
    }

    private native long initGL0();

    private native boolean beginGL0(long glContext);

    private native void endGL0(long glContext);

    private native long disposeGL0(long glContext);

}
