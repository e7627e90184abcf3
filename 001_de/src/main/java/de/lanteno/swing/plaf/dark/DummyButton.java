package de.lanteno.swing.plaf.dark;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * An invisible, zero-sized button put where a scroll bar would have its arrow buttons.
 */
class DummyButton extends JButton {

    private static final Dimension NONE = new Dimension(0, 0);

    DummyButton() {
        setFocusable(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
    }

    @Override
    public Dimension getPreferredSize() {
        return NONE;
    }

    @Override
    public Dimension getMinimumSize() {
        return NONE;
    }

    @Override
    public Dimension getMaximumSize() {
        return NONE;
    }
}
