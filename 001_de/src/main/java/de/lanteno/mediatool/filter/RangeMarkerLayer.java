/*
 * Draws three faint vertical lines over a ChannelHistogram: at the first and last of the 256 real
 * bins and at the panel centre. With width 640 the factor is 2, so the lines fall at x 64, 574 and
 * 319. Each line adds back the four pixels subtracted from height.
 */
package de.lanteno.mediatool.filter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

class RangeMarkerLayer extends JComponent {
    final ChannelHistogram owner;
	private Color color = new Color(1.0f, 1.0f, 1.0f, 0.1f);

	RangeMarkerLayer(ChannelHistogram owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!owner.isActive() || owner.data == null) return;
		
		float factor = (float)owner.width / owner.totalBins;
		int left = Math.round(factor * owner.margin);
		int right = Math.round(factor * (owner.bins + owner.margin - 1));
		int center = Math.round(owner.width * 0.5f) - 1;
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(color);
		g2.fillRect(left, 0, 1, owner.height + 3 + 1);
		g2.fillRect(center, 0, 1, owner.height + 3 + 1);
		g2.fillRect(right, 0, 1, owner.height + 3 + 1);
		g2.dispose();
	}
	
}
