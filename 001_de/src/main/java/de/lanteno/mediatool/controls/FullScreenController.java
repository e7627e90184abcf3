/*
 * Shows the floating full-screen controls and hides them again automatically. Full-screen changes
 * arrive through changed() and onFullScreenChanged. On entry, these show the controls and arm the
 * debounced hide task. On exit, they cancel the task, unregister the global mouse listener and
 * dispose the controls. Mouse movement, whether from a component listener or from AWT events
 * inside a FadingDialog, fades the controls in. It then cancels or re-arms the hide task,
 * depending on whether the pointer is over the controls. The fullScreenActive and
 * mouseOverControls flags are shared between these callbacks and the deferred task.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.render.Toggleable;
import de.lanteno.media.player.windows.Win32GLVideoCanvas;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.FadingDialog;
import de.lanteno.ui.action.ContextMenuBuilder;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullScreenController extends MouseAdapter implements ChangeListener2, AWTEventListener {
    private final static Logger log = LoggerFactory.getLogger(FullScreenController.class);

    private final MediaPlayerControls actions;
    private final PlaybackController appContext;

    private ContextMenuBuilder exitListener;
    private final DebouncedRunner hideDelay;
    private boolean fullScreenActive = false;
    private boolean mouseOverControls = false;
    private final Component component;

    public FullScreenController(PlaybackController playerContext, Component component) {
        super();

        this.appContext = playerContext;
        this.actions = playerContext.getPlayerActions();
        this.component = component;

        // The deferred task checks fullScreenActive again because it may run after full screen has
        // ended. It fades the controls out only if the pointer is off them and they are visible,
        // and then resets the renderer if it is an active Toggleable. 1000 is the delay argument
        // given to DebouncedRunner.
        hideDelay = new DebouncedRunner(
                () -> {
                    if (fullScreenActive) {
                        FullScreenControls controls = actions.getFullScreenControls();

                        log.debug("Easing to invisible after delay. isMouseOverControls={}, fullScreenControls.isVisible()={}",
                                mouseOverControls,
                                controls.isVisible()
                        );

                        if (!mouseOverControls && controls.isVisible()) {
                            controls.easeToVisible(false);

                            if (playerContext.getRenderer() instanceof Toggleable && ((Toggleable) playerContext.getRenderer()).isActive()) {
                                ((Toggleable) playerContext.getRenderer()).reset();
                            }
                        }
                    }
                },
                1000
        );
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (fullScreenActive) {
            FullScreenControls controls = actions.getFullScreenControls();

            controls.easeToVisible(true);

            Point pos = e.getLocationOnScreen();
            // Converts the screen position into the controls window's coordinates before testing
            // it against the content pane.
            SwingUtilities.convertPointFromScreen(pos, controls);

            this.mouseOverControls = controls.getContentPane().contains(pos);

            StreamSink target = appContext.getRenderer();

            // Without a renderer, the hide task is neither cancelled nor re-armed, even though the
            // controls were already faded in above.
            if (target == null) {
                return; // Silently discard
            }

            Window parent = SwingUtilities.getWindowAncestor((Component) target);
            Rectangle bounds = parent.getGraphicsConfiguration().getBounds();

            if (mouseOverControls) {
                hideDelay.cancel();
            } else {
                hideDelay.trigger();
            }
        }
    }

    public void onFullScreenChanged(Boolean oldValue, Boolean newValue) {
        // newValue is unboxed here, so a null notification throws. A notification that repeats the
        // current value changes nothing.
        if (fullScreenActive != newValue) {
            fullScreenActive = newValue;

            FullScreenControls controls = actions.getFullScreenControls();

            log.debug("{} full screen mode", (fullScreenActive ? "Entering" : "Exiting"));

            if (fullScreenActive) {
                log.debug("Showing full screen controls");
                controls.setVisible(true);

                hideDelay.trigger();

                // A toolkit-wide mouse-motion listener, which feeds eventDispatched, is added only
                // when the component is a Win32GLVideoCanvas.
                if (component instanceof Win32GLVideoCanvas) {
                    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_MOTION_EVENT_MASK);
                }
            } else {
                log.debug("Hiding full screen controls");

                hideDelay.cancel();

                // Runs on every exit, including when no listener was added; AWT ignores the
                // removal of a listener that was never registered.
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);

                controls.dispose();

                if (exitListener != null) {
                    exitListener.close();
                }
            }
        }
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        if (event instanceof MouseEvent && event.getSource() instanceof Component) {
            if (SwingUtilities.getAncestorOfClass(FadingDialog.class, (Component) event.getSource()) != null) {
                mouseMoved((MouseEvent) event);
            }
        }
    }

    @Override
    public void changed(Object oldValue, Object newValue) {
        onFullScreenChanged((Boolean) oldValue, (Boolean) newValue);
    }
}
