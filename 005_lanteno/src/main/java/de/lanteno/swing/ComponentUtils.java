/*
 * Builds a spinning JProgressBar, changes font and preferred sizes of Swing components, and
 * switches visibility or enabled state of many components in one call. The three context-menu
 * methods share the client property "de.lanteno.ui.contextMenuMarker": mark writes true, reset
 * writes false, and isContextMenuMarked reads it. The installWindowHandler overloads construct a
 * PopupHandler and discard the reference, so any effect must come from that constructor.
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

import de.lanteno.swing.util.ScaleUtils;

public class ComponentUtils {

    static Logger logger = LoggerFactory.getLogger(ComponentUtils.class.getName());

    /**
     * A null style also takes the else branch and gets AquaSpinningProgressBarUI, since only an
     * exact ARROWS match selects the basic UI. The preferred 19x19 size goes through ScaleUtils.
     */
    public static JProgressBar createSpinningProgressBar(SpinnerStyle spinnerStyle) {
        JProgressBar bar = new JProgressBar();
        if (spinnerStyle == SpinnerStyle.ARROWS) {
            bar.setUI(new BasicSpinningProgressBarUI());
        } else {
            bar.setUI(new AquaSpinningProgressBarUI());
        }
        bar.putClientProperty("useStrokeControl", true);
        bar.setForeground(new Color(214, 214, 214));
        bar.setPreferredSize(ScaleUtils.scaledDimension(19, 19));
        return bar;
    }

    /**
     * deriveFont(float) keeps family and style and replaces only the size; a component whose
     * getFont returns null makes this throw NullPointerException.
     */
    public static JComponent setFontSize(JComponent component, int fontSize) {
        Font font = component.getFont();
        component.setFont(font.deriveFont((float) fontSize));
        return component;
    }

    public static void markContextMenuInteraction(JComponent component) {
        logger.debug("mark popup interaction on component {}", component);
        component.putClientProperty("de.lanteno.ui.contextMenuMarker", true);
    }

    /**
     * An unset property yields false; the cast expects only Boolean values under this key.
     */
    public static boolean isContextMenuMarked(JComponent component) {
        Boolean marked = (Boolean) component.getClientProperty("de.lanteno.ui.contextMenuMarker");
        return marked == null ? false : marked;
    }

    public static void resetContextMenuMarker(JComponent component) {
        logger.debug("reset popup interaction on component {}", component);
        component.putClientProperty("de.lanteno.ui.contextMenuMarker", false);
    }

    /**
     * Adds to the current point size, e.g. a 12 pt font with fontSize -2 becomes 10 pt.
     */
    public static JComponent addToFontSize(JComponent component, int fontSize) {
        Font font = component.getFont();
        component.setFont(font.deriveFont((float) (font.getSize() + fontSize)));
        return component;
    }

    /**
     * Compares integer point sizes and keeps the existing Font object when they already match.
     */
    public static JComponent setFontSizeIfDifferent(JComponent component, int fontSize) {
        Font font = component.getFont();
        if (font.getSize() != fontSize) {
            component.setFont(font.deriveFont((float) fontSize));
        }
        return component;
    }

    public static void setAllVisible(boolean visible, JComponent... components) {
        for (JComponent component : components) {
            logger.debug("setting visible state of {} to {}", component, visible);
            component.setVisible(visible);
        }
    }

    /**
     * Logs getName(), which is null unless a name was set, while setAllVisible logs the component
     * itself.
     */
    public static void setAllEnabled(boolean enabled, JComponent... components) {
        for (JComponent component : components) {
            logger.debug("setting enabled state of {} to {}", component.getName(), enabled);
            component.setEnabled(enabled);
        }
    }

    /**
     * Each preferred-size helper writes a new Dimension, which fixes the preferred size so it no
     * longer follows content; e.g. 100x20 with delta 4 becomes 100x24.
     */
    public static void addToPreferredHeight(Component component, int delta) {
        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(preferredSize.width, preferredSize.height + delta));
    }

    public static void setPreferredHeight(Component component, int height) {
        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(preferredSize.width, height));
    }

    public static void addToPreferredWidth(Component component, int delta) {
        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(preferredSize.width + delta, preferredSize.height));
    }

    public static void setPreferredWidth(Component component, int width) {
        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(width, preferredSize.height));
    }

    public static void installWindowHandler(JComponent component, Window window) {
        new PopupHandler(window, component);
    }

    public static void installWindowHandler(JComponent component, Window window, boolean closeOnExit, int exitMargin) {
        new PopupHandler(window, component, closeOnExit, exitMargin);
    }

    public static void installWindowHandler(JComponent component, Window window, boolean closeOnExit, Insets exitMargins) {
        new PopupHandler(window, component, closeOnExit, exitMargins);
    }
}
