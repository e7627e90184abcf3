/*
 * Builds a three-column split-pane layout: a labeled "left" panel, a middle column split top and
 * bottom, and a labeled "right" panel. The top of the middle column is an NSGLDemoCanvas sized to
 * 300 by 200, and the bottom is a labeled panel. Splits are nested in pairs, inner first, so the
 * outermost split only sees the left panel and the already-assembled rest; every divider is 1
 * pixel wide and resizes continuously. Sizes given to the helpers are only preferred sizes, which
 * the split panes use for their initial divider positions.
 */
package de.lanteno.uicatalog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class SplitPaneDemo extends JPanel {
    public SplitPaneDemo() {
        super(new BorderLayout(0, 0));
        JPanel leftPanel = createLabeledPanel(100, 300, "left");
        Component centerTopPanel = createGLCanvas(300, 200);
        JPanel centerPanel = createLabeledPanel(300, 100, "center bottom");
        JPanel rightPanel = createLabeledPanel(100, 300, "right");

        // Named horizontal but a VERTICAL_SPLIT: "left" means top, "right" means bottom. Resize
        // weight 1.0 hands all extra height to the canvas, keeping the bottom panel near its
        // preferred 100 pixels.
        JSplitPane horizontalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        horizontalSplit.setDividerSize(1);
        horizontalSplit.setResizeWeight(1.0);
        horizontalSplit.setLeftComponent(centerTopPanel);
        horizontalSplit.setRightComponent(centerPanel);
        // HORIZONTAL_SPLIT pairing the middle column with the right panel; default resize weight 0
        // gives extra width to the middle.
        JSplitPane verticalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        verticalSplit.setDividerSize(1);
        verticalSplit.setLeftComponent(horizontalSplit);
        verticalSplit.setRightComponent(rightPanel);
        JSplitPane horizontalSplit2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        horizontalSplit2.setDividerSize(1);
        horizontalSplit2.setLeftComponent(leftPanel);
        horizontalSplit2.setRightComponent(verticalSplit);
        add(horizontalSplit2, BorderLayout.CENTER);
    }

    /**
     * Translucent panel (white, alpha 50) with a centered white label naming its position.
     */
    private JPanel createLabeledPanel(int width, int height, String name) {
        JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setBackground(new Color(255, 255, 255, 50));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        centerPanel.setPreferredSize(new Dimension(width, height));

        JLabel centerLabel = new JLabel(name);
        centerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        centerLabel.setVerticalAlignment(SwingConstants.CENTER);
        centerLabel.setForeground(Color.WHITE);

        centerPanel.add(centerLabel, BorderLayout.CENTER);
        return centerPanel;
    }

    /**
     * Returned as a plain Component so the split pane can host it like any panel.
     */
    private Component createGLCanvas(int width, int height) {
        NSGLDemoCanvas canvas = new NSGLDemoCanvas();
        canvas.setPreferredSize(new Dimension(width, height));
        return canvas;
    }
}
