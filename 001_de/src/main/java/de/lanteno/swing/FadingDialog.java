/*
 * Shows an undecorated, unfocusable, always-on-top popup dialog whose opacity is faded between 0
 * and 1 by an Animator. Where per-pixel translucency is supported, the window itself is fully
 * transparent and a TranslucentPanel paints the given color with that color's alpha; otherwise a
 * plain gray background is used. setVisible shows or hides at once while pointing the animation at
 * the target. easeToVisible shows the window at zero opacity before fading it in, and when fading
 * out leaves it shown until the completion callback hides it at 0.
 */
package de.lanteno.swing;

import de.lanteno.swing.animation.Animator;
import de.lanteno.swing.animation.Easing;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FadingDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(FadingDialog.class);

    private final JPanel contentPane;
    private final Animator animator;
    private final int alpha;
    /**
     * Requested visibility, which can differ from isVisible() while a fade-out is still running;
     * easeToVisible compares against it.
     */
    private boolean visible = false;
    protected final boolean translucencyPerPixel;
    protected final boolean translucent;

    public FadingDialog() {
        this(null, Color.BLACK);
    }

    public FadingDialog(Color color) {
        this(null, color);
    }

    public FadingDialog(Window owner, Color color) {
        super(owner);

        GraphicsDevice gd = getGraphicsConfiguration().getDevice();
        translucencyPerPixel = gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        translucent = gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);

        setFocusableWindowState(false);
        setType(Type.POPUP);
        setUndecorated(true);
        setAlwaysOnTop(true);
        setLocationRelativeTo(null);
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // The color's alpha is stored apart: the panel background carries only the RGB with alpha
        // 0, and TranslucentPanel paints it with the stored alpha.
        alpha = color.getAlpha();
        if (translucencyPerPixel) {
            // A transparent window and root pane let the corners of the panel's rounded fill show
            // through.
            setBackground(new Color(1, 1, 1, 0));
            getRootPane().setBackground(new Color(1, 1, 1, 0));
            contentPane = new TranslucentPanel();
            contentPane.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 0));
            ((TranslucentPanel)contentPane).setAlpha(alpha);
        } else {
            log.warn("Translucent windows not supported");
            setBackground(new Color(50, 50, 50));
            contentPane = new JPanel();
        }

        ComponentUtils.attachWindowDragging(contentPane, this, true, 20);

        setContentPane(contentPane);

        // Each progress value from the animator becomes the window opacity directly.
        animator = new Animator(0, 1, Easing.easeInQuad, progress -> {
            log.debug("animation progress {}", progress);
            setOpacity(progress.floatValue());
            repaint();
        }, value -> {
            log.debug("animation complete {}", value);
            // A fade ending at or below 0 hides the window for real; one ending at 1 leaves it
            // shown.
            if (value <= 0) {
                setVisible(false);
            }
        });

    }

    @Override
    public Container getContentPane() {
        return contentPane;
    }

    @Override
    public void setVisible(boolean visible) {
        log.debug("Set to visible={}", visible);

        toFront();

        this.visible = visible;
        // Hiding stops any running fade before the animator is pointed at 0.
        if (!visible) {
            animator.stop();
        }

        if (translucent) {
            animator.animateTo(visible ? 1.0 : 0.0);
        }

        // The window is shown or hidden immediately; the animation only changes opacity.
        super.setVisible(visible);
    }

    public void easeToVisible(boolean visible) {

        toFront();

        if (translucent) {

            // Repeated calls with the same target are ignored, so a running fade is not restarted.
            if (this.visible != visible) {
                log.debug("Easing to visible={}, current={}", visible, this.visible);

                this.visible = visible;
                // A window not yet on screen is shown at opacity 0 so the fade-in starts from
                // transparent; when hiding, a shown window stays up until the fade-out completes.
                if ((visible || animator.getCurrentValue() <= 0) && !isVisible()) {
                    super.setVisible(visible);
                    setOpacity(0);
                    repaint();
                }
                // Fade-in is given a duration of 200 and fade-out one of 1000.
                animator.animateTo(visible ? 1.0 : 0.0, visible ? 200 : 1000);
            }

        } else {
            // Without window translucency no fade is possible, so the change is applied at once.
            setVisible(visible);
        }
    }
}
