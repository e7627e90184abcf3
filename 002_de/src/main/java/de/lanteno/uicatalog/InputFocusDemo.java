/*
 * Builds a three-column split-pane layout for trying out keyboard focus: the top of the middle
 * column is an "input sink" panel whose label shows the last bound key stroke, and the right
 * column is a scrollable panel with its own focus button and a component from TextFieldDemo. The
 * sink's input map binds each KeyAction key stroke to the constant's name, and its action map
 * binds that name to a TextSetterAction that writes the stroke's label. Because the bindings are
 * registered as WHEN_IN_FOCUSED_WINDOW, the sink reacts to those keys even when it is not the
 * focus owner, as long as its window is focused and no focused component consumes the key first.
 */
package de.lanteno.uicatalog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class InputFocusDemo extends JPanel {
    public InputFocusDemo() {
        super(new BorderLayout(0, 0));
        JPanel leftPanel = createLabeledPanel(100, 300, "left");
        JPanel keyDownPanel = createInputSink(300, 200);
        JPanel centerPanel = createLabeledPanel(300, 100, "center bottom");
        JComponent consumer = createInputPanel(200, 300);

        // Despite its name this is a VERTICAL_SPLIT, so the "left" component is the top (the sink)
        // and the "right" one the bottom; resize weight 1.0 gives all extra height to the sink.
        JSplitPane horizontalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        horizontalSplit.setDividerSize(1);
        horizontalSplit.setResizeWeight(1.0);
        horizontalSplit.setLeftComponent(keyDownPanel);
        horizontalSplit.setRightComponent(centerPanel);
        // A HORIZONTAL_SPLIT despite the name: the middle column goes left and the input panel
        // right.
        JSplitPane verticalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        verticalSplit.setDividerSize(1);
        verticalSplit.setLeftComponent(horizontalSplit);
        verticalSplit.setRightComponent(consumer);
        // Outermost split puts the plain "left" panel before everything else; each split uses a
        // 1-pixel divider and continuous layout (the true argument).
        JSplitPane horizontalSplit2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        horizontalSplit2.setDividerSize(1);
        horizontalSplit2.setLeftComponent(leftPanel);
        horizontalSplit2.setRightComponent(verticalSplit);
        add(horizontalSplit2, BorderLayout.CENTER);
    }

    private JPanel createInputSink(int width, int height) {
        JLabel centerLabel = new JLabel("Input Sink");
        centerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        centerLabel.setVerticalAlignment(SwingConstants.CENTER);
        centerLabel.setForeground(Color.WHITE);
        centerLabel.setOpaque(false);

        JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        // White at alpha 50 of 255, a faint translucent tint over whatever is painted behind.
        centerPanel.setBackground(new Color(255, 255, 255, 50));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        centerPanel.setPreferredSize(new Dimension(width, height));
        // Lets the "Set Focus to Input Sink" button move focus here with requestFocusInWindow.
        centerPanel.setFocusable(true);
        // One TextSetterAction per KeyAction, keyed by the constant's name, each setting
        // centerLabel's text to that constant's label.
        centerPanel.setActionMap(new KeyActionMap(centerLabel));
        // Swing requires a ComponentInputMap bound to this same panel for WHEN_IN_FOCUSED_WINDOW
        // and throws IllegalArgumentException otherwise, which is why KeyInputMap receives
        // centerPanel.
        centerPanel.setInputMap(WHEN_IN_FOCUSED_WINDOW, new KeyInputMap(centerPanel));
        centerPanel.add(centerLabel, BorderLayout.CENTER);

        JPanel topPanel = new JPanel(new MigLayout("insets 0, fillx"));
        topPanel.setOpaque(false);
        centerPanel.add(topPanel, BorderLayout.NORTH);

        JButton focusButton = new JButton("Set Focus to Button");
        // Taking focus away from the sink shows whether the window-level bindings still update the
        // label.
        focusButton.addActionListener(e -> focusButton.requestFocusInWindow());
        focusButton.setOpaque(false);

        topPanel.add(focusButton, "growx");
        JButton focusSink = new JButton("Set Focus to Input Sink");
        focusSink.addActionListener(e -> centerPanel.requestFocusInWindow());
        focusSink.setOpaque(false);
        topPanel.add(focusSink, "newline, growx");
        return centerPanel;
    }

    /**
     * Same look as the sink but with no key bindings; the panel is wrapped in a scroll pane that
     * scrolls vertically when needed and never horizontally.
     */
    private JComponent createInputPanel(int width, int height) {
        JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setBackground(new Color(255, 255, 255, 50));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        centerPanel.setPreferredSize(new Dimension(width, height));

        JLabel centerLabel = new JLabel("Input Panel");
        centerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        centerLabel.setVerticalAlignment(SwingConstants.CENTER);
        centerLabel.setForeground(Color.WHITE);
        centerLabel.setOpaque(false);
        centerPanel.add(centerLabel, BorderLayout.CENTER);

        JPanel topPanel = new JPanel(new MigLayout("insets 0, fillx"));
        topPanel.setOpaque(false);
        centerPanel.add(topPanel, BorderLayout.NORTH);

        JButton focusButton = new JButton("Set Focus to Button");
        focusButton.addActionListener(e -> focusButton.requestFocusInWindow());
        focusButton.setOpaque(false);

        topPanel.add(focusButton, "growx");
        // Placed on its own row under the button; "growx" stretches it to the panel width.
        topPanel.add(TextFieldDemo.createTextField(), "newline, growx");
        return new JScrollPane(centerPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Builds a fixed-preferred-size translucent panel with one centered white label; layout only,
     * no input handling.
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
}
