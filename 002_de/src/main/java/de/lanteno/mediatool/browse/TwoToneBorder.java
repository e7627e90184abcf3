/*
 * Paints two horizontal bands, each thickness pixels tall, along the bottom edge of a component,
 * using the shadow and highlight colors of DropShadowBorder. The insets reserve twice the
 * thickness at the bottom, which matches the painted area.
 */
package de.lanteno.mediatool.browse;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class TwoToneBorder extends AbstractBorder {
	private int thickness;
	private boolean reversed;

	public TwoToneBorder(int thickness, boolean reversed) {
		this.thickness = thickness;
		this.reversed = reversed;
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width,
			final int height) {
		// Shifting the origin lets the fills use coordinates relative to the border's top-left
		// corner, and the copy made next inherits this shift.
		g.translate(x, y);

		// Drawing on a copy keeps the hint and composite changes off the caller's Graphics; the
		// copy is disposed at the end.
		final Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		// Reversed puts the shadow band above the highlight. With thickness 3 and height 20, the
		// upper band fills rows 14 to 16 and the lower band fills rows 17 to 19.
		if (reversed) {
			// A thickness of zero or less paints nothing.
			if (thickness > 0) {
				g2d.setColor(DropShadowBorder.outerShadowColor);
				g2d.fillRect(0, height - thickness * 2, width, thickness);

				g2d.setColor(DropShadowBorder.highlightColor);
				g2d.fillRect(0, height - thickness, width, thickness);
			}
		} else {
			if (thickness > 0) {
				g2d.setColor(DropShadowBorder.highlightColor);
				g2d.fillRect(0, height - thickness * 2, width, thickness);

				g2d.setColor(DropShadowBorder.outerShadowColor);
				g2d.fillRect(0, height - thickness, width, thickness);
			}
		}

		g2d.dispose();
	}

	@Override
	public boolean isBorderOpaque() {
		// Only the bottom bands are painted, so the rest of the border area shows through.
		return false;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return computeInsets();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		final Insets tmp = computeInsets();

		insets.left = tmp.left;
		insets.top = tmp.top;
		insets.right = tmp.right;
		insets.bottom = tmp.bottom;
		return insets;
	}

	/**
	 * Only the bottom inset is nonzero and equals twice the thickness, so a thickness of 3 gives
	 * 6.
	 */
	public Insets computeInsets() {	
		return new Insets(0, 0, thickness * 2, 0);
	}
}
