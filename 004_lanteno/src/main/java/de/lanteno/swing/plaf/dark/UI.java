/*
 * Static helpers for dark-theme UI code: HTML string builders for Swing labels, a CSS colour
 * formatter and measuring an HTML label at a given width. There are also factories for labels and
 * right-aligned layout constraints, plus AWT file dialog helpers. The width, colour and font
 * variants all wrap their text in a styled paragraph and pass it through toHtml, so newline and
 * link handling apply to each of them; toCssColor supplies their colour values.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.ComponentDecorator;
import de.lanteno.swing.ColorPalette;
import de.lanteno.swing.LabelStyle;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.StyleApplier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import net.miginfocom.layout.CC;

public class UI {
    /**
     * Held as a string because the constraint methods below take gaps as strings; used as the top
     * gap in rightAlignedWrapConstraints.
     */
    public static final String GAP_SIZE = "15";

    public static JLabel setHtmlText(final JLabel label, final String text) {
        // The text is wrapped as it is, with no escaping, so any markup in it is rendered as HTML.
        label.setText("<html>" + text + "</html>");
        return label;
    }

    public static String toHtml(final String text) {
        // The regex turns each newline into <br>, and every lowercase "<a " gets an inline style
        // carrying the link colour as hex; red 51, green 153 and blue 255 give #3399ff. Uppercase
        // <A tags are not matched.
        return "<html>"+text.replaceAll("\\n", "<br>").replaceAll("<a ", "<a style=\"font-weight:bold; text-decoration:none; color:" + String.format("#%02x%02x%02x", ColorPalette.LINK_COLOR.getRed(), ColorPalette.LINK_COLOR.getGreen(), ColorPalette.LINK_COLOR.getBlue()) + "\"") + "</html>";
    }

    public static String toHtmlWithWidth(final String text, final int htmlWidth) {
        // The width goes on the paragraph, and the whole result passes through toHtml, so newlines
        // and links inside the text are converted too.
        return toHtml("<p style=\"width:" + htmlWidth + "\">" + text + "</p>");
    }

    public static String toHtmlWithColor(final String text, final Color color, final int htmlWidth) {
        return toHtml("<p style=\"width:" + htmlWidth + "; color:" + toCssColor(color) + "\">" + text + "</p>");
    }

    public static String toHtmlWithFont(final String text, final Font font, final Color color, final int htmlWidth) {
        return toHtml("<p style=\"font-family: " + font.getFamily() + ";width:" + htmlWidth + "; color:" + toCssColor(color) + "\">" + text + "</p>");
    }

    public static String toCssColor(final Color color) {
        // Only colours with some transparency get rgba: alpha 128 becomes 128/255f, about 0.502.
        // Fully opaque colours give plain rgb(r,g,b).
        if (color.getAlpha() < 255) {
            return "rgba(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha() / 255f + ")";
        }
        return "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
    }

    public static Dimension getPreferredSizeForWidth(final JLabel label, final int width) {
        // The label must already hold HTML text, so that BasicHTML has stored a View under this
        // key; otherwise view is null and the next line throws.
        final View view = (View)label.getClientProperty(BasicHTML.propertyKey);
        // Fixing the width makes the view wrap its content to it, so the spans read next reflect
        // that width.
        view.setSize(width, 0);
        final float preferredWidth = view.getPreferredSpan(View.X_AXIS);
        final float preferredHeight = view.getPreferredSpan(View.Y_AXIS);
        // Widens the label's own view again afterwards, so the measurement does not leave it
        // constrained to the narrow width.
        view.setSize(Integer.MAX_VALUE, 0);
        // Rounds up, so a span of 40.2 becomes 41 and rounding never makes the size smaller than
        // the content.
        return new Dimension((int)Math.ceil(preferredWidth), (int)Math.ceil(preferredHeight));
    }

    public static String withColon(final String text) {
        return text + ':';
    }

    public static JLabel createMenuHeader(final String text) {
        final JLabel label = new JLabel(text);
        StyleApplier.applyStyles(label, LabelStyle.LABEL, LabelStyle.MENU_HEADER);
        return label;
    }

    public static JLabel createFormLabel(final String text) {
        LookAndFeelGuard.check();

        // The colon is added here, so callers pass the bare text: Name is shown as Name:.
        final JLabel label = new JLabel(withColon(text));

        label.setForeground(Colors.LABEL_FOREGROUND);

        return label;
    }

    public static JComponent createLabelComponent(final String txt) {
        LookAndFeelGuard.check();

        return ComponentDecorator.align(new JLabel(txt), 1);
    }

    public static CC rightAlignedConstraints() {
        LookAndFeelGuard.check();

        // Same alignment as rightAlignedNoGap, plus a gap of 5 on the right.
        return new CC().alignX("right").gapRight("5");
    }

    public static CC rightAlignedNoGap() {
        LookAndFeelGuard.check();

        return new CC().alignX("right");
    }

    public static CC rightAlignedWrapConstraints() {
        LookAndFeelGuard.check();

        // Top gap GAP_SIZE, bottom gap 5, and wrap ends the row after this component.
        return new CC().alignX("right").gapTop(GAP_SIZE).gapBottom("5").wrap();
    }

    public static FileDialog createFileDialog(final Component owner) {
        // The owner itself is used when it is a window; otherwise its ancestor window is looked
        // up, which is null for a component that is in no window.
        final Window parentWindow = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        if (parentWindow instanceof Frame) {
            return new FileDialog((Frame)parentWindow);
        } else if (parentWindow instanceof Dialog) {
            return new FileDialog((Dialog)parentWindow);
        }
        // Reached for an owner with no window, or whose window is neither a Frame nor a Dialog,
        // such as a plain JWindow.
        throw new IllegalArgumentException("No parent frame or dialog found for component");
    }

    public static void chooseDirectory(final FileDialog dlg) {
        LookAndFeelGuard.check();

        dlg.setMode(FileDialog.LOAD);
        try {
            // This macOS property makes the AWT file dialog pick folders. It is set just before
            // setVisible, which blocks until the modal dialog closes.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            dlg.setVisible(true);
        } finally {
            // The finally block sets it to false even if showing fails, so later file dialogs pick
            // files again; any earlier value of the property is not restored.
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
        }
    }

    public static void packWindow(Component component) {
        final Window window = SwingUtilities.getWindowAncestor(component);
        // Skips components that are in no window and windows not yet displayable, so calling this
        // during setup never makes a window displayable through pack.
        if (window != null && window.isDisplayable()) {
            window.pack();
        }
    }
}
