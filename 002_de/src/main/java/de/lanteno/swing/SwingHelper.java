/*
 * Static helpers for building a spinning progress bar, changing component fonts, switching the
 * visibility or enabled state of several components, fixing preferred sizes, and installing window
 * dragging. The three font helpers return the component they change, so calls can be nested.
 */
package de.lanteno.swing;

import com.bric.plaf.AquaSpinningProgressBarUI;
import com.bric.plaf.BasicSpinningProgressBarUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingHelper
{
    private static Logger log = LoggerFactory.getLogger(SwingHelper.class.getName());

    public static JProgressBar createProgressBar(SpinnerStyle style) {
        JProgressBar progress = new JProgressBar();
        // ARROWS gets BasicSpinningProgressBarUI, while BARS and a null style both fall through to
        // the Aqua UI.
        if (style == SpinnerStyle.ARROWS) {
            progress.setUI(new BasicSpinningProgressBarUI());
        } else {
            progress.setUI(new AquaSpinningProgressBarUI());
        }
        progress.putClientProperty("useStrokeControl", true);
        progress.setForeground(new Color(214,214,214));
        return progress;
    }

    public static JComponent withFontSize(JComponent component, int style) {
        // deriveFont(int) takes the value as a font style, not as a size
        component.setFont(component.getFont().deriveFont(style));
        return component;
    }

    public static JComponent adjustFontSize(JComponent component, int adjust) {
        Font font = component.getFont();
        // Casting to float selects the size overload of deriveFont; e.g. size 13 with adjust -2
        // gives 11.0.
        component.setFont(font.deriveFont((float) font.getSize() + adjust));
        return component;
    }

    public static JComponent setFontSize(JComponent component, int size) {
        Font font = component.getFont();
        // Skips deriveFont when the size already matches, which keeps the current Font instance.
        if (font.getSize() != size) {
            component.setFont(font.deriveFont((float) size));
        }
        return component;
    }

    public static void setComponentsVisible(boolean visible, JComponent ... components) {
        for (JComponent component : components) {
            // Logs the component itself, while setComponentsEnabled logs only its name.
            log.debug("setting visible state of {} to {}", component, visible);
            component.setVisible(visible);
        }
    }

    public static void setComponentsEnabled(boolean enabled, JComponent ... components) {
        for (JComponent component : components) {
            log.debug("setting enabled state of {} to {}", component.getName(), enabled);
            component.setEnabled(enabled);
        }
    }

    public static void addPreferredHeight(Component component, int left) {
        // getPreferredSize may be computed by the component; storing it back with setPreferredSize
        // fixes it, so later content changes no longer alter it.
        Dimension dim = component.getPreferredSize();
        // Adds to the current height: 100x20 with left 5 becomes 100x25, and a second call gives
        // 100x30.
        component.setPreferredSize(new Dimension(dim.width, dim.height + left));
    }

    public static void setPreferredHeight(Component component, int height) {
        Dimension dim = component.getPreferredSize();
        component.setPreferredSize(new Dimension(dim.width, height));
    }

    public static void addPreferredWidth(Component component, int left) {
        Dimension dim = component.getPreferredSize();
        component.setPreferredSize(new Dimension(dim.width + left, dim.height));
    }

    public static void setPreferredWidth(Component component, int width) {
        Dimension dim = component.getPreferredSize();
        component.setPreferredSize(new Dimension(width, dim.height));
    }

    public static void installDragHandler(JComponent component, Window wnd) {
        // No reference is kept, because DragMover's constructor has already attached its listeners
        // to the component, which holds them.
        new DragMover(wnd, component);
    }
}
