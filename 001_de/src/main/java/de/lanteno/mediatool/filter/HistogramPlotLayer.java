/*
 * Paints a ChannelHistogram's curve from the owner's shared point arrays. The taller bottoms curve
 * is filled and outlined in the line colour first. The tops curve is then filled over it in the
 * more opaque fill colour. Nothing is drawn while the owner is inactive or has no frame.
 */
package de.lanteno.mediatool.filter;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

class HistogramPlotLayer extends JComponent {
    final ChannelHistogram owner;

	HistogramPlotLayer(ChannelHistogram owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!owner.isActive() || owner.data == null) return;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(owner.lineColor);
		g2.fillPolygon(owner.xs, owner.bottoms, owner.pointCount);
		g2.drawPolygon(owner.xs, owner.bottoms, owner.pointCount);
		g2.setColor(owner.fillColor);
		g2.fillPolygon(owner.xs, owner.tops, owner.pointCount);
		g2.dispose();
	}
}
