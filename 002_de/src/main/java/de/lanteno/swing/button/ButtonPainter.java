/*
 * Draws one button from precomputed metrics and a state-dependent style.
 */
package de.lanteno.swing.button;

import java.awt.Graphics;

import javax.swing.AbstractButton;

public interface ButtonPainter {

	void paint(Graphics g, AbstractButton button, ButtonMetrics metrics, ButtonStyle style);
}
