/*
 * Adds heading-and-description blocks to panels and builds button-styled links. addDescription
 * places a large heading label and a body label using layout constraint strings, with an optional
 * icon and optional vertical push. createLink makes a flat, teal, unfocusable button with a hand
 * cursor that opens its URL in the desktop browser.
 */
package de.lanteno.mediatool.util;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Cursor;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinkPanels {

    private final static Logger log = LoggerFactory.getLogger(LinkPanels.class);

    /**
     * Uses no icon and pushes spare height below the text.
     */
    public static void addDescription(JPanel panel, String label, String text) {
        addDescription(panel, label, null, text, true);
    }

    public static void addDescription(JPanel panel, String label, String text, boolean pushY) {
        addDescription(panel, label, null, text, pushY);
    }

    public static void addDescription(JPanel panel, String label, Icon icon, String text, boolean pushY) {
        // The html wrapper lets long text wrap, and any markup inside label is rendered instead of
        // shown literally.
        JLabel jLabel = new JLabel("<html>" + label + "</html>", icon,
                SwingConstants.LEADING);

        if (icon != null) {
            jLabel.setIconTextGap(DpiScaler.scale(10));
        }

        jLabel.setFont(ThemeConstants.FONT_LARGE);

        panel.add(jLabel, "skip 3, span 6, ay top, growx, gapbottom " + DpiScaler.scale(10));

        JLabel explanation = new JLabel("<html>" + text + "</html>");

        // The body starts a new row under the heading and uses the same three skipped and six
        // spanned cells.
        String explanationConstraints = "newline, skip 3, span 6, ay top, growx";
        if (pushY) {
            explanationConstraints += ", gapbottom " + DpiScaler.scale(20) + ", pushy";
        }

        panel.add(explanation, explanationConstraints);
    }

    public static JButton createLink(String url) {
        // The button text drops the query: for x/a?b=1 it shows x/a, but a click still opens
        // x/a?b=1.
        int index = url.indexOf("?");
        String text = index >= 0 ? url.substring(0, index) : url;
        return createLink(text, url);
    }

    public static JButton createLink(String text, String url) {
        JButton link = new JButton(text);
        StyleClasses.addStyleClasses(link, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        link.setForeground(ThemeConstants.TEAL);
        link.setFocusable(false);

        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addActionListener(e -> {
            try {
                java.awt.Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                log.warn("Could not parse and open link {}", url);
            }
        });

        return link;
    }
}
