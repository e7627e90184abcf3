/*
 * Panel with a toggle button above a content panel that subclasses fill through populate; each
 * click hides or shows the content and swaps the button label.
 */
package de.lanteno.swing;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public abstract class CollapsiblePanel extends JPanel {

    private JButton toggle;
    private final String expandedLabel;
    private final String collapsedLabel;
    /**
     * Package-private so that ToggleListener can read its visibility.
     */
    JPanel content;

    public CollapsiblePanel(String collapsedLabel, String expandedLabel,
                            boolean collapsed) {
        this.expandedLabel = expandedLabel;
        this.collapsedLabel = collapsedLabel;

        // hideMode(3) gives hidden components no space, so collapsing shrinks the panel to the
        // button.
        setLayout(new MigLayout(new LC().insetsAll("0px")
                                        .fill()
                                        .hideMode(3)
                                        .debug(0)));

        toggle = new JButton();
        toggle.addActionListener(new ToggleListener(this));
        add(toggle, new CC().wrap());

        content = new JPanel();
        // populate runs inside this constructor, before subclass field initializers and
        // constructor bodies.
        populate(content);
        add(content);

        setCollapsed(collapsed);
    }

    public void setCollapsed(boolean collapsed) {
        toggle.setText(collapsed ? collapsedLabel : expandedLabel);
        content.setVisible(!collapsed);
    }

    protected abstract void populate(Container container);

}
