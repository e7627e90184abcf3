/*
 * Builds Swing pieces for description panels and links. Header and description labels are added to
 * a caller's panel with string layout constraints. Link buttons open their URL in the desktop
 * browser when clicked.
 */
package de.lanteno.mediatool.util;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinkComponents {

    private static final Logger logger = LoggerFactory.getLogger(LinkComponents.class);

    /**
     * Defaults to no icon and expand on, so the description takes spare vertical space.
     */
    public static void addDescription(JPanel panel, String header, String description) {
        addDescription(panel, header, null, description, true);
    }

    public static void addDescription(JPanel panel, String header, String description, boolean expand) {
        addDescription(panel, header, null, description, expand);
    }

    /**
     * Both labels skip three cells. The header spans six and wraps at totalSize(6), while the
     * description starts a new row, spans seven and wraps at totalSize(7), so text width follows
     * the columns each occupies.
     */
    public static void addDescription(JPanel panel, String header, Icon icon, String description, boolean expand) {
        JLabel headerLabel = new JLabel(UI.toWrappedHtml(header, LayoutConstants.totalSize(6)), icon, SwingConstants.LEADING);
        if (icon != null) {
            // The gap is DPI-scaled so icon-to-text spacing stays proportionate on high-resolution
            // screens.
            headerLabel.setIconTextGap(DpiScaler.scale(10));
        }
        headerLabel.setFont(ThemeConstants.FONT_LARGE);
        panel.add(headerLabel, "skip 3, span 6, ay top, growx, gapbottom " + DpiScaler.scale(10));

        JLabel descriptionLabel = new JLabel(UI.toWrappedHtml(description, LayoutConstants.totalSize(7)));
        String constraints = "newline, skip 3, span 7, ay top, growx";
        // With expand, the description gets a scaled 20-pixel bottom gap and pushy, so it absorbs
        // spare vertical space; without it the row keeps its preferred height.
        if (expand) {
            constraints += ", gapbottom " + DpiScaler.scale(20) + ", pushy";
        }
        panel.add(descriptionLabel, constraints);
    }

    public static JButton createLinkButton(String url) {
        // The title drops the query string, so docs/page?id=3 shows as docs/page while a click
        // still opens the full URL; without a "?" the whole URL is the title.
        int stripPos = url.indexOf("?");
        return createLinkButton(stripPos >= 0 ? url.substring(0, stripPos) : url, url);
    }

    public static JButton createLinkButton(String title, String url) {
        return createLinkButton(title, url, ThemeConstants.TEAL, null);
    }

    public static JButton createLinkButton(String title, String url, Color color, Icon icon) {
        JButton button = new JButton(title, icon);
        StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        button.setForeground(color);
        // Not focusable, so clicking a link leaves keyboard focus where it was.
        button.setFocusable(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener((ActionEvent event) -> {
            // Any failure, whether a malformed URI, a desktop without browse support or an I/O
            // error, is only logged, and the click then does nothing.
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                logger.warn("Could not parse and open link {}", url);
            }
        });
        return button;
    }

}
