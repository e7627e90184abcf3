package de.lanteno.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * A row of buttons (or other components) placed side by side, the given number of pixels apart,
 * in the order given.
 */
public class ButtonBar extends JPanel {

    public ButtonBar(int gap, Component... components) {
        super(new FlowLayout(FlowLayout.LEADING, gap, 0));
        setOpaque(false);
        for (Component component : components) {
            add(component);
        }
    }

    public ButtonBar(int gap, List<? extends Component> components) {
        this(gap, components.toArray(new Component[0]));
    }

    public ButtonBar(int gap, Enumeration<AbstractButton> buttons) {
        this(gap, Collections.list(buttons).toArray(new Component[0]));
    }
}
