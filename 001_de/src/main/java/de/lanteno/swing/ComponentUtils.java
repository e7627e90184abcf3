/*
 * Static helpers for Swing components: building spinning progress bars, changing font sizes,
 * switching visibility or enabled state of many components at once, changing one axis of a
 * preferred size, and attaching window dragging. A boolean client property serves as a
 * context-menu marker, shared by markContextMenuInteraction, isContextMenuMarked and
 * resetContextMenuMarker. ContextPopupMenu sets that marker whenever its visibility changes. The
 * logger is package-visible, so the window drag listeners log through it too.
 */
package de.lanteno.swing;

import com.bric.plaf.AquaSpinningProgressBarUI;
import com.bric.plaf.BasicSpinningProgressBarUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentUtils {

    /**
     * Package-private and non-final because WindowDragPressListener logs through it as well.
     */
    static Logger LOG = LoggerFactory.getLogger(ComponentUtils.class.getName());

    public static JProgressBar createProgressBar(ProgressBarStyle style) {
        JProgressBar progressBar = new JProgressBar();
        // ARROWS selects the basic spinning UI; every other value, BARS and null included, gets
        // the Aqua variant.
        if (style == ProgressBarStyle.ARROWS) {
            progressBar.setUI(new BasicSpinningProgressBarUI());
        } else {
            progressBar.setUI(new AquaSpinningProgressBarUI());
        }
        progressBar.putClientProperty("useStrokeControl", true);
        // Light grey foreground applied after the UI is installed, the same for both styles.
        progressBar.setForeground(new Color(0xD6D6D6));
        return progressBar;
    }

    public static JComponent setFontSize(JComponent component, int size) {
        // The size is cast to float because deriveFont(float) sets the point size, whereas
        // deriveFont(int) would set the style instead.
        component.setFont(component.getFont().deriveFont((float) size));
        return component;
    }

    public static void markContextMenuInteraction(JComponent component) {
        LOG.debug("mark popup interaction on component {}", component);
        // The marker stays true until resetContextMenuMarker is called; nothing in this class
        // clears it on its own.
        component.putClientProperty("de.lanteno.ui.contextMenuMarker", true);
    }

    public static boolean isContextMenuMarked(JComponent component) {
        Boolean clientProperty = (Boolean) component.getClientProperty("de.lanteno.ui.contextMenuMarker");
        // An unset property reads as false, so a component that was never marked counts as
        // unmarked.
        return (clientProperty != null) ? clientProperty : false;
    }

    public static void resetContextMenuMarker(JComponent component) {
        LOG.debug("reset popup interaction on component {}", component);
        component.putClientProperty("de.lanteno.ui.contextMenuMarker", false);
    }

    /**
     * Shifts the font by difference points from the current integer size; for example, size 12 and
     * difference -2 give a 10 point font.
     */
    public static JComponent adjustFontSize(JComponent component, int difference) {
        Font f = component.getFont();
        component.setFont(f.deriveFont((float) (f.getSize() + difference)));
        return component;
    }

    public static JComponent setFontSizeIfDifferent(JComponent component, int size) {
        Font f = component.getFont();
        // Skips setFont when the size already matches, so no new font is set and no font change is
        // fired.
        if (f.getSize() != size) {
            component.setFont(f.deriveFont((float) size));
        }
        return component;
    }

    public static void setVisibleAll(boolean visible, JComponent... components) {
        for (JComponent c : components) {
            // Logs each component by its toString, while setEnabledAll logs only getName, which
            // may be null.
            LOG.debug("setting visible state of {} to {}", c, visible);
            c.setVisible(visible);
        }
    }

    public static void setEnabledAll(boolean enabled, JComponent... components) {
        for (JComponent c : components) {
            LOG.debug("setting enabled state of {} to {}", c.getName(), enabled);
            c.setEnabled(enabled);
        }
    }

    /**
     * These four helpers read the current preferred size and set a new one with one axis changed;
     * once set, the preferred size no longer follows content changes, so later calls build on the
     * fixed value.
     */
    public static void addPreferredHeight(Component component, int extra) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(size.width, size.height + extra));
    }

    public static void setPreferredHeight(Component component, int value) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(size.width, value));
    }

    public static void addPreferredWidth(Component component, int extra) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(size.width + extra, size.height));
    }

    public static void setPreferredWidth(Component component, int value) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(value, size.height));
    }

    /**
     * Attach a dragger to JComponent and move the Window on user inputs by mouse.
     */
    public static void attachWindowDragging(JComponent compWithDragEvents, Window windowToMove) {
        // The dragger registers its listeners on the component in its constructor, so the instance
        // need not be kept; this form never constrains the window to the screen.
        new WindowDragger(windowToMove, compWithDragEvents);
    }

    public static void attachWindowDragging(JComponent compWithDragEvents, Window windowToMove, boolean constrainToScreen, int dragInset) {
        // The int inset is used equally for all four screen edges, and only when constrainToScreen
        // is true.
        new WindowDragger(windowToMove, compWithDragEvents, constrainToScreen, dragInset);
    }

    public static void attachWindowDragging(JComponent compWithDragEvents, Window windowToMove, boolean constrainToScreen, Insets dragInset) {
        new WindowDragger(windowToMove, compWithDragEvents, constrainToScreen, dragInset);
    }
}
