/*
 * Draws a button from its precomputed layout and state-dependent appearance map.
 */
package de.lanteno.swing.button;

import java.awt.Graphics;

import javax.swing.AbstractButton;

public interface ButtonPainter {

    void paint(Graphics g, AbstractButton button, ButtonLayout layout, ButtonStyleMap style);

}
