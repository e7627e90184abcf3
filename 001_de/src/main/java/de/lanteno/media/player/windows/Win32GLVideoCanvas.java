/*
 * Draws a VideoStream through native OpenGL calls on an AWT canvas, and can move itself into an
 * undecorated full-screen frame and back. addNotify creates the GL context and a single render
 * thread that repeatedly calls renderFrame; removeNotify stops that thread and frees the context,
 * so both exist only while the canvas has a native peer. Buffers and the scene go to a
 * RenderPipeline. activate toggles full screen on the event thread. While in full screen, keys are
 * forwarded to the old container and the original window's menu bar, and a hierarchy listener
 * leaves full screen when that container detaches.
 */
package de.lanteno.media.player.windows;

import com.google.common.base.Preconditions;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GetParam;
import de.lanteno.media.av.opengl.GlErrorException;
import de.lanteno.media.av.opengl.VersionException;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.render.RenderPipeline;
import de.lanteno.media.player.render.Toggleable;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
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
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeLibrary(name = "player")
public class Win32GLVideoCanvas extends Canvas implements StreamSink, Toggleable, KeyEventDispatcher, HierarchyListener {

  private static final Dimension minimumSize = new Dimension(10, 10);
  private static final boolean FULL_SCREEN_ENABLED = false;

  public static Logger logger = LoggerFactory.getLogger(Win32GLVideoCanvas.class);

  static {
    // The AWT native library is loaded before the library that holds this class's native methods.
    System.loadLibrary("jawt");
    Library.load(Win32GLVideoCanvas.class);
  }

  private final ListenerList<Boolean> listeners = new ListenerList<>();
  private RenderPipeline renderer = new RenderPipeline(this, logger);
  /**
   * Handle from initGL0; zero means no context, which removeNotify checks before tearing down.
   */
  private long glContext;
  private ScheduledExecutorService renderExecutor;
  private JFrame fullScreenFrame;
  private ComponentPanel fullScreenContainer;
  /**
   * True only while full-screen entry or exit re-parents the canvas, so that addNotify keeps its
   * full-screen probe result and removeNotify does not start another exit.
   */
  private boolean fullScreenTransitionInProgress;
  /**
   * Cursor replaced by reset's blank cursor; null when nothing is hidden, so showCursor restores
   * it at most once.
   */
  private Cursor savedCursor;
  private boolean fullScreenSupported;
  /**
   * Window that held the container before full screen; it is hidden during full screen and shown
   * again on exit.
   */
  private Window originalWindow;

  public Win32GLVideoCanvas(VideoStream scene) {
    renderer.setScene(scene);
    addMouseMotionListener(new CanvasMouseMotionListener(this));
  }

  /**
   * Consumes the event only when some menu bar action accepted the stroke, as if the key had
   * reached the menu bar's window.
   */
  private static void consumeMenuKey(JMenuBar menuBar, KeyStroke key, KeyEvent ev, boolean pressed) {
    if (dispatchToMenuBar(menuBar, key, ev, JComponent.WHEN_IN_FOCUSED_WINDOW, pressed)) {
      ev.consume();
    }
  }

  /**
   * Looks up the stroke in the input map for the given condition and runs the bound action through
   * SwingUtilities.notifyAction. Returns false if the component is disabled, has no binding, or
   * the action declines.
   */
  private static boolean dispatchToComponent(JComponent comp, KeyStroke ks, KeyEvent ev, int condition, boolean pressed) {
    InputMap im = comp.getInputMap(condition);
    ActionMap am = comp.getActionMap();
    if (im != null && am != null && comp.isEnabled()) {
      Object binding = im.get(ks);
      Action action = (binding == null) ? null : am.get(binding);
      if (action != null) {
        return SwingUtilities.notifyAction(action, ks, ev, comp, ev.getModifiers());
      }
    }
    return false;
  }

  /**
   * Tries the menu bar's own bindings first, then searches each top-level menu depth-first and
   * stops at the first element that handles the key.
   */
  private static boolean dispatchToMenuBar(JMenuBar menuBar, KeyStroke ks, KeyEvent ev, int condition, boolean pressed) {
    boolean success;
    if (!(success = dispatchToComponent(menuBar, ks, ev, condition, pressed))) {
      final MenuElement[] subElems = menuBar.getSubElements();
      for (MenuElement menuElement : subElems) {
        if (dispatchToMenuElement(menuElement, ks, ev, condition, pressed)) {
          return true;
        }
      }
    }
    return success;
  }

  private static boolean dispatchToMenuElement(MenuElement elem, KeyStroke ks, KeyEvent ev, int condition, boolean pressed) {
    if (elem == null) {
      return false;
    }
    final Component component = elem.getComponent();
    // A disabled or hidden component is skipped along with its subtree. Popup menus are the
    // exception: a closed menu's popup is invisible but still holds items whose accelerators
    // should fire.
    if (component == null
      || !(component.isVisible() || component instanceof JPopupMenu)
      || !component.isEnabled()) {
      return false;
    } else if ((component instanceof JComponent) &&
      dispatchToComponent((JComponent) component, ks, ev, condition, pressed)) {
      return true;
    } else {
      final MenuElement[] subElems = elem.getSubElements();
      for (MenuElement menuElement : subElems) {
        if (dispatchToMenuElement(menuElement, ks, ev, condition, pressed)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public Dimension getMinimumSize() {
    return minimumSize;
  }

  @Override
  public void addNotify() {
    // Holding the tree lock keeps renderFrame, which takes the same lock, from running while the
    // context is being created.
    synchronized (getTreeLock()) {
      logger.debug("addNotify, fullScreenTransitionInProgress={}", fullScreenTransitionInProgress);
      super.addNotify();
      if (!fullScreenTransitionInProgress) {
        // Probed only on a real attach; during a full-screen re-parent, the value from the earlier
        // attach is kept.
        fullScreenSupported = getGraphicsConfiguration().getDevice().isFullScreenSupported();
        logger.debug("Full screen supported = {}", fullScreenSupported);
      }
      glContext = initGL0();
      // A leftover executor would mean a second addNotify without a removeNotify; failing here
      // avoids a second render thread.
      Preconditions.checkState(renderExecutor == null);
      renderExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName("RenderVideo");
        return thread;
      });
      // The first frame runs after 100 ms, and each next one 1 ms after the previous finishes, so
      // frames never overlap.
      renderExecutor.scheduleWithFixedDelay(this::renderFrame, 100, 1, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void removeNotify() {
    synchronized (getTreeLock()) {
      logger.debug("removeNotify, fullScreenTransitionInProgress={}", fullScreenTransitionInProgress);
      if (glContext != 0) {
        try {
          // shutdownNow interrupts the render thread. renderFrame checks that flag first, so a
          // frame queued behind the tree lock held here returns without touching the context that
          // is about to be freed.
          renderExecutor.shutdownNow();
          renderExecutor.awaitTermination(50, TimeUnit.MILLISECONDS);
          renderExecutor = null;
        } catch (InterruptedException ex) {
        }
        disposeGL0(glContext);
        glContext = 0;
      }
      // A real removal while in full screen ends full-screen mode; during a transition the removal
      // is expected and ignored.
      if (!fullScreenTransitionInProgress) {
        if (isActive()) {
          exitFullScreen();
        }
      }
    }
    super.removeNotify();
  }

  @Override
  public void update(Graphics gr) {
    // Calls paint without the default background clear, which would flash over the GL output;
    // paint draws nothing because the render thread does the drawing.
    paint(gr);
  }

  @Override
  public void paint(Graphics gr) {
  }

  private void prepareOpenGL() {
    GL.clearErrors();
    int major = GL.getInteger(GetParam.GL_MAJOR_VERSION);
    int minor = GL.getInteger(GetParam.GL_MINOR_VERSION);
    GlErrorException.checkError();
    // Requires OpenGL 3.3 or newer: for example, 3.2 or 2.1 throws VersionException, while 3.3 and
    // 4.0 pass.
    if (major < 3 || (major == 3 && minor < 3)) {
      throw new VersionException("3.3", major + "." + minor);
    }
    renderer.renderScene();
  }

  private void renderFrame() {
    synchronized (getTreeLock()) {
      if (Thread.interrupted()) {
        return;
      }
      // Skips frames while layout is pending, such as right after re-parenting.
      if (!isValid()) {
        return;
      }
      beginGL0(glContext);
      try {
        // render in device pixels, scaled by the screen's default transform
        AffineTransform defaultTransform = getGraphicsConfiguration().getDefaultTransform();
        // Converts to device pixels: a 640x360 canvas at a 1.5 scale renders at 960x540, and the
        // cast drops any fractions.
        int width = (int) (getWidth() * defaultTransform.getScaleX());
        int height = (int) (getHeight() * defaultTransform.getScaleY());
        renderer.renderWithSize(width, height);
      } finally {
        // Runs even if rendering throws, so every beginGL0 is paired with endGL0.
        endGL0(glContext);
      }
    }
  }

  private void clearGLContext() {
    renderer.disposePrograms();
  }

  @Override
  public VideoStream getStream() {
    return renderer.getScene();
  }

  @Override
  public void pushBuffer(MediaBuffer buffer) {
    renderer.submitBuffer(buffer);
  }

  @Override
  public <T> T unwrap(Class<T> type) {
    return renderer.getProgram(type);
  }

  @Override
  public void dispose() {
    logger.debug("Dispose called");
    if (renderer != null) {
      renderer.dispose();
    }
  }

  @Override
  public boolean isActive() {
    return fullScreenFrame != null;
  }

  @Override
  public void activate() {
    // Must run on the event dispatch thread because it creates, shows and hides Swing windows.
    Preconditions.checkState(SwingUtilities.isEventDispatchThread());
    synchronized (getTreeLock()) {
      if (isActive()) {
        exitFullScreen();
      } else {
        enterFullScreen();
      }
    }
  }

  private void enterFullScreen() {
    logger.debug("Entering full screen mode");
    Container parent = getParent();
    // Full screen needs the ComponentPanel parent to return to, so any other parent only logs a
    // warning.
    if (!(parent instanceof ComponentPanel)) {
      logger.warn("Win32GLVideoCanvas must be embedded in a Win32FullScreenContainer for fullscreen support");
      return;
    }
    fullScreenContainer = (ComponentPanel) parent;
    originalWindow = SwingUtilities.getWindowAncestor(fullScreenContainer);
    GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
    fullScreenFrame = new JFrame(graphicsConfiguration);
    Container contentPane = fullScreenFrame.getContentPane();
    contentPane.setLayout(new GridLayout(1, 1));
    fullScreenFrame.setResizable(false);
    fullScreenFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    fullScreenFrame.setUndecorated(true);
    fullScreenFrame.setFocusable(true);
    fullScreenFrame.setFocusableWindowState(true);
    Rectangle bounds = graphicsConfiguration.getBounds();
    bounds.height += 1;
    fullScreenFrame.setBounds(bounds);
    fullScreenFrame.setVisible(true);
    fullScreenFrame.toFront();
    // The original window is hidden so only the full-screen frame remains on screen.
    originalWindow.setVisible(false);
    // while removing the component, the canvas notifies that it was removed from parent
    // and so do we so we cancel the notification here in this special case
    fullScreenTransitionInProgress = true;
    try {
      // Adding the canvas here removes it from its old parent, so removeNotify and addNotify run
      // inside this call and the GL context and render thread are recreated for the new frame.
      contentPane.add(this);
      fullScreenFrame.requestFocusInWindow();
    } finally {
      fullScreenTransitionInProgress = false;
    }
    // From now on, dispatchKeyEvent sees every key event before normal dispatch.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    listeners.fire(false, true);
    // Watches the container left behind so that full screen ends if it leaves its window.
    fullScreenContainer.addHierarchyListener(this);
  }

  private void exitFullScreen() {

    logger.debug("Exiting full screen mode");

    // The frame field is cleared first, so isActive is already false while the canvas is
    // re-parented.
    JFrame frame = this.fullScreenFrame;
    this.fullScreenFrame = null;
    fullScreenTransitionInProgress = true;

    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

    fullScreenContainer.removeHierarchyListener(this);

    // restore cursor
    showCursor();

    // while adding the component, the canvas notifies that it was added to parent -
    // and so do we - so we cancel the notification here in this special case
    try {
      // As on entry, re-parenting recreates the GL context; validate lays the canvas out so
      // renderFrame's isValid check passes again.
      fullScreenContainer.add(this);
      fullScreenContainer.validate();
      originalWindow.setVisible(true);
    } finally {
      fullScreenTransitionInProgress = false;
    }

    // The frame is disposed only after the canvas has moved out of it.
    frame.dispose();
    fullScreenContainer = null;
    originalWindow = null;

    // Fires the reverse of entry's false-to-true change, matching the new isActive value.
    listeners.fire(true, false);

  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    logger.trace("Got key event {}", event);
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // Acts only while focus is in the full-screen frame; returning false lets the focus manager
    // dispatch normally.
    if (focusOwner != null && (focusOwner == fullScreenFrame || SwingUtilities.getWindowAncestor(focusOwner) == fullScreenFrame)) {
      // Events go first to the container the canvas came from, so its key bindings keep working in
      // full screen.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(fullScreenContainer, event);
      logger.trace("Key Event consumed by target: {}", event.isConsumed());
      if (!event.isConsumed()) {
        if (originalWindow == null || !(originalWindow instanceof JFrame)) {
          // Without a JFrame there is no menu bar to try, and the key is swallowed unhandled.
          return true;
        }
        boolean pressed = event.getID() == KeyEvent.KEY_PRESSED;
        KeyStroke extended = null;
        KeyStroke common = null;
        if (event.getID() == KeyEvent.KEY_TYPED) {
          common = KeyStroke.getKeyStroke(event.getKeyChar());
        } else {
          // An extended code differs for keys outside the basic set, such as layout-specific
          // letters, and only then is a separate stroke built. The release flag is !pressed, so
          // release events match release bindings.
          if (event.getKeyCode() != event.getExtendedKeyCode()) {
            extended = KeyStroke.getKeyStroke(event.getExtendedKeyCode(), event.getModifiers(), !pressed);
          }
          common = KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiers(), !pressed);
        }
        JMenuBar menuBar = ((JFrame) originalWindow).getJMenuBar();
        if (menuBar != null && menuBar.isEnabled()) {
          // The extended stroke is tried first; the common stroke follows if the extended one was
          // absent, equal, or left unconsumed.
          boolean hasExtended = extended != null && !extended.equals(common);
          if (hasExtended) {
            consumeMenuKey(menuBar, extended, event, pressed);
          }
          if (!hasExtended || !event.isConsumed()) {
            consumeMenuKey(menuBar, common, event, pressed);
          }
          if (event.isConsumed()) {
            return true;
          }
        }
        logger.trace("Key Event consumed by main app's menu: {}", event.isConsumed());
      }
      // Focus was in the full-screen frame, so the event is claimed even when nothing handled it.
      return true;
    }
    logger.trace("Focus is outside the fullscreen window, ignoring: {}", focusOwner);
    return false;
  }

  @Override
  public void hierarchyChanged(HierarchyEvent e) {
    if (logger.isDebugEnabled()) {
      logger.debug("hierarchyChanged isShowing={}, isDisplayable={}, parent={}: {}",
        fullScreenContainer.isShowing(), fullScreenContainer.isDisplayable(), fullScreenContainer.getParent(), e.paramString());
    }
    if (!isActive()) {
      logger.debug("No longer in full screen mode");
      return;
    }
    // Exiting is deferred because this runs inside hierarchy notification.
    // exitFullScreenIfDetached checks again because an earlier deferred call may already have
    // exited.
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0
      && !fullScreenContainer.isShowing()) {
      SwingUtilities.invokeLater(this::exitFullScreenIfDetached);
    }
    if (((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0)
      || ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0)) {
      // A container that is no longer displayable or has lost its parent cannot take the canvas
      // back in a visible window.
      if (!fullScreenContainer.isDisplayable() || fullScreenContainer.getParent() == null) {
        // if the container is no longer in a window hierarchy, exit full screen
        SwingUtilities.invokeLater(this::exitFullScreenIfDetached);
      }
    }
  }

  private void exitFullScreenIfDetached() {
    if (!isActive()) {
      logger.debug("No longer in full screen mode");
      return;
    }
    exitFullScreen();
  }

  /**
   * Restores the cursor hidden by reset and clears the saved copy, so a second call does nothing.
   */
  final void showCursor() {
    if (savedCursor != null) {
      logger.debug("Showing cursor");
      setCursor(savedCursor);
      savedCursor = null;
    }
  }

  @Override
  public void reset() {
    Preconditions.checkState(SwingUtilities.isEventDispatchThread());
    logger.debug("Hiding cursor");
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    savedCursor = getCursor();
    // Hides the pointer with a transparent 1x1 custom cursor, saving the previous one for
    // showCursor.
    setCursor(toolkit.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE), new Point(), null));
  }

  @Override
  public void setChangeListener(ChangeListener2<Boolean> listener) {
    listeners.add(listener);
  }

  /**
   * The handle from initGL0 is passed to beginGL0 and endGL0 around each frame and finally to
   * disposeGL0; each of these calls here is made while holding the tree lock.
   */
  private native long initGL0();

  private native boolean beginGL0(long ctx);

  private native void endGL0(long ctx);

  private native long disposeGL0(long ctx);
}
