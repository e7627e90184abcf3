package de.lanteno.swing;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that shows only its icons: no border, background or focus ring. Pressed and rollover
 * icons are set as on any button.
 */
public class IconButton extends JButton {

    public IconButton(Icon icon) {
        super(icon);
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
    }
}
