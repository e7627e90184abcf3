package de.lanteno.media.player.windows;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * A panel to embed a GUI component.
 */
public class ComponentPanel extends JPanel {

    public ComponentPanel(Component component) {
        // A 1x1 grid makes the single component fill the whole panel.
        super(new GridLayout(1, 1));

        this.add(component);
    }
}
