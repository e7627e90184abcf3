/*
 * Sample set showing a single top-placed JTabbedPane with three coloured content panels of
 * differing preferred sizes.
 */
package de.lanteno.uicatalog;

import de.lanteno.swing.ThemeConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class TabbedPaneDemo extends SampleSet {

    public TabbedPaneDemo() {
        super("Tabs");

        // Registers a factory method reference rather than a built component, with a grow-in-x
        // constraint and a caption.
        addItem(TabbedPaneDemo::createTabbedPane, growXConstraints(), "Standard Tabbed Pane");
    }

    public static JTabbedPane createTabbedPane() {

        final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
        // Each insertTab call gives a title, no icon, the content panel, a tooltip, and an index
        // matching insertion order, so tabs appear in the listed order.
        tabs.insertTab("First Tab", null, createContentPanel(400, 200, ThemeConstants.LIGHT_GRAY_HALF,"First Content"), "First Tooltip", 0);
        tabs.insertTab("Second Tab", null, createContentPanel(500, 200, ThemeConstants.ORANGE,"Second Content"), "Second Tooltip", 1);
        tabs.insertTab("Third Tab", null, createContentPanel(400, 100, ThemeConstants.GREEN,"Third Content"), "Third Tooltip", 2);

        return tabs;
    }

    /**
     * Builds a borderless panel sized to width by height with a single centred white label filling
     * it.
     */
    public static JPanel createContentPanel(int width, int height, Color backgroundColor, String content) {

        final JPanel tabContent = new JPanel(new BorderLayout(0, 0));
        // A null colour falls back to white with alpha 50 out of 255, a faint translucent
        // background.
        tabContent.setBackground(backgroundColor != null
                ? backgroundColor
                : new Color(255, 255, 255, 50));
        tabContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Only the preferred size is set, so the tab pane sizes itself to the largest panel, here
        // 500 by 200.
        tabContent.setPreferredSize(new Dimension(width, height));

        final JLabel centerLabel = new JLabel(content);
        centerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        centerLabel.setVerticalAlignment(SwingConstants.CENTER);
        centerLabel.setForeground(Color.WHITE);

        tabContent.add(centerLabel, BorderLayout.CENTER);

        return tabContent;
    }
}
