/*
 * Static helpers for the dark look. They build HTML strings for labels with teal, bold,
 * undecorated links and measure a wrapped HTML label at a given width. They also create labels and
 * MigLayout constraints, open native file dialogs and pack a component's window. Several helpers
 * assert they run on the Swing event thread.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ThreadChecks;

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
import javax.swing.text.View;

import net.miginfocom.layout.CC;

public class UI {
    /**
     * Gap in MigLayout units, used as the top gap of header constraints.
     */
    public static final String HEADER_GAP = "15";

    public static JLabel setHtmlText(JLabel label, String plainOrHtml) {
        // The text goes in unescaped, so any markup in it is rendered as HTML.
        label.setText("<html>" + plainOrHtml + "</html>");
        return label;
    }

    public static String toLinkedHtml(String plainOrLinkedHtml) {
        // Newlines become line breaks. Every "<a " gets an inline style with the teal colour in
        // #rrggbb form; for example, red 255, green 0 and blue 16 give "#ff0010".
        plainOrLinkedHtml = plainOrLinkedHtml.replaceAll("\\n", "<br>");
        plainOrLinkedHtml = plainOrLinkedHtml.replaceAll("<a ", "<a style=\"font-weight:bold; text-decoration:none; color:" + String.format("#%02x%02x%02x", ThemeConstants.TEAL.getRed(), ThemeConstants.TEAL.getGreen(), ThemeConstants.TEAL.getBlue()) + "\"");
        return "<html>" + plainOrLinkedHtml + "</html>";
    }

    public static String toWrappedHtml(String plainOrLinkedHtml, int width) {
        // The width on the paragraph makes Swing's HTML view wrap lines at that many pixels.
        return toLinkedHtml("<p style=\"width:" + width + "\">" + plainOrLinkedHtml + "</p>");
    }

    public static String toHtmlWithFont(String plainOrLinkedHtml, Font font, Color color, int width) {
        // As toWrappedHtml, with the font's family and the text colour (its alpha dropped) on the paragraph.
        String html = "<p style=\"font-family: " + font.getFamily() + "; width:" + width + "; color:"
                + String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()) + "\">" + plainOrLinkedHtml + "</p>";
        return toLinkedHtml(html);
    }

    public static Dimension getWrappedPreferredSize(JLabel label, int width) {
        // The html client property holds the view Swing builds for HTML label text. For a
        // plain-text label it is null and the calls below fail.
        View v = (View) label.getClientProperty("html");

        // Provide an estimate of x-axis size to break lines.
        v.setSize(width, 0);

        float prefWidth = v.getPreferredSpan(View.X_AXIS);
        float prefHeight = v.getPreferredSpan(View.Y_AXIS);

        // After measuring, the view gets an unconstrained width again, so the fixed wrap width
        // doesn't stay on the label.
        v.setSize(Integer.MAX_VALUE, 0);

        // Fractional spans round up, so 120.3 becomes 121 and the wrapped text is not clipped.
        return new Dimension((int) Math.ceil(prefWidth), (int) Math.ceil(prefHeight));
    }

    public static String withColon(String name) {
        return name + ":";
    }

    public static JLabel createHeaderLabel(String title) {
        JLabel header = new JLabel(title);
        StyleClasses.addStyleClasses(header, StyleClass.LABEL, StyleClass.MENU_HEADER);
        return header;
    }

    public static JLabel createFieldLabel(String name) {
        ThreadChecks.assertEventDispatchThread();
        // For example, "Name" becomes the text "Name:".
        JLabel l = new JLabel(UI.withColon(name));
        l.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        return l;
    }

    public static JComponent createLabelComponent(String name) {
        ThreadChecks.assertEventDispatchThread();
        JLabel label = new JLabel(name);
        ComponentUtils.addPreferredHeight(label, 1);
        return label;
    }

    public static CC rightAlignedLabelConstraints() {
        ThreadChecks.assertEventDispatchThread();
        return new CC().alignX("right").gapRight("5");
    }

    public static CC rightAlignConstraints() {
        ThreadChecks.assertEventDispatchThread();
        return new CC().alignX("right");
    }

    public static CC headerConstraints() {
        ThreadChecks.assertEventDispatchThread();
        return new CC().alignX("right").gapTop(HEADER_GAP).gapBottom("5").wrap();
    }

    public static FileDialog createFileDialog(Component parent) {
        // The owner is the parent itself when it is a window, and otherwise its enclosing window.
        // A null owner or one that is neither a Frame nor a Dialog raises
        // IllegalArgumentException.
        Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        if (owner instanceof Frame) {
            return new FileDialog((Frame) owner);
        } else if (owner instanceof Dialog) {
            return new FileDialog((Dialog) owner);
        }

        throw new IllegalArgumentException("No parent frame or dialog found for component");
    }

    public static void chooseDirectory(FileDialog fileDialog) {
        ThreadChecks.assertEventDispatchThread();
        fileDialog.setMode(FileDialog.LOAD);
        try {
            // The macOS AWT reads this property to make FileDialog pick folders. The modal dialog
            // blocks in setVisible, and the finally block turns the property off again even on
            // failure.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            fileDialog.setVisible(true);
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
        }
    }

    public static void packWindow(Component component) {
        Window window = SwingUtilities.getWindowAncestor(component);
        // Windows that aren't displayable yet are left alone rather than packed.
        if (window != null && window.isDisplayable()) {
            window.pack();
        }
    }
}
