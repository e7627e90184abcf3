/*
 * Paints the hover readout for a ChannelHistogram. The mouse x picks a displayed bin, and a
 * vertical line runs from that bin's point on the bottoms curve down to the baseline. A rounded
 * label shows the channel and the bin's position in the value range as a percentage.
 */
package de.lanteno.mediatool.filter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;

import javax.swing.JComponent;

class HistogramTooltipLayer extends JComponent {
    private int paddingX = 4;
    private int paddingY = 2;
    private int inset = 0;
    final ChannelHistogram owner;

    public HistogramTooltipLayer(ChannelHistogram owner) {
        super();
		this.owner = owner;
		setForeground(new Color(1f, 1f, 1f, 1f));
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!owner.isActive() || owner.data == null || !owner.hovered) return;
		// Maps the pointer to a bin clamped to 0 through totalBins-1; for example, width 640 and
		// mouseX 320 give bin 160.
		int bin = Math.round(owner.totalBins * ((float)owner.mouseX / owner.width));
		if (bin < 0) {
			bin = 0;
		}
		else if (bin >= owner.totalBins) {
			bin = owner.totalBins - 1;
		}
		// Bins are shifted by the margin and divided by 256, so bin 160 reads (160 - 32) / 256 =
		// 0.5, shown as 50%. Margin bins read below 0% or above 100%.
		float value = (float)(bin - owner.margin) / owner.bins;
		int x = owner.xs[bin];
		int y = owner.bottoms[bin];
		String text = MessageFormat.format("{0}: {1,number,#%}", owner.getChannel().toString(), value);
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle2D bounds = g2.getFontMetrics().getStringBounds(text, g2);
		int textWidth = (int) bounds.getWidth();
		int textHeight = (int) bounds.getHeight();
		int textX = x + paddingX;
		// Puts the label to the right of the line but clamps it inside the panel width.
		if (textX < paddingX + inset) {
			textX = paddingX + inset;
		}
		else if (textX > owner.width - textWidth - paddingX - inset - 1) {
			textX = owner.width - textWidth - paddingX - inset - 1;
		}
		// Puts the text baseline six pixels above the curve point, clamped so the label stays
		// between the top edge and the plot baseline.
		int textY = y - (paddingY * 3);
		if (textY < paddingY + textHeight + inset) {
			textY = paddingY + textHeight + inset;
		}
		else if (textY > owner.height - paddingY - inset) {
			textY = owner.height - paddingY - inset;
		}
		
		g2.setColor(owner.fillColor);
    	g2.drawLine(x, y, x, owner.height);
		g2.setColor(owner.tooltipBackground);
		g2.fillRoundRect(textX - paddingX, textY - paddingY - textHeight + 1, textWidth + paddingX * 2, textHeight + paddingY * 2, 4, 4);
		g2.setColor(owner.fillColor);
		g2.drawString(text, textX, textY);
		g2.dispose();
	}
}
