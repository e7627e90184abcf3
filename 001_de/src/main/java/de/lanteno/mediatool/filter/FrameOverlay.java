/*
 * Draws a frame image stretched to the component's size and, while highlighted, its timecode in a
 * rounded translucent box at the bottom-right corner. The timecode text is formatted once in the
 * constructor, with or without drop-frame notation. setHighlighted only flips the flag and
 * repaints. The preferred size is the image's own pixel size.
 */
package de.lanteno.mediatool.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import de.lanteno.media.av.time.Timecode;

class FrameOverlay extends JComponent {
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_RIGHT = 2;
	public final static Color OVERLAY_BACKGROUND = new Color(0f, 0f, 0f, 0.7f);
	public final static Color OVERLAY_FOREGROUND = new Color(0xc8c8c8); // light grey
	private final BufferedImage image;
	private boolean highlighted = false;
	private final String label;

	FrameOverlay(final BufferedImage image, final Timecode tc, final boolean useDropFrameTc) {
		super();
		this.image = image;
		this.label = tc.format(useDropFrameTc);
		setBackground(OVERLAY_BACKGROUND);
		setForeground(OVERLAY_FOREGROUND);
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {

		final Graphics2D g2 = ((Graphics2D) g);
		g2.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC
				);
		// Transparent image pixels are filled with the background colour, and the bicubic hint
		// applies when the component's size differs from the image.
		g2.drawImage(image,
				0, 0,
				getWidth(), getHeight(),
				getBackground(),
				null
				);

		if (highlighted) {
			FontMetrics fontMetrics = g.getFontMetrics(getFont());
			g.setColor(getBackground());

			int gap = 2 * 2;
			int padX = 0;
			int lineHeight = fontMetrics.getAscent();
			int width = fontMetrics.stringWidth(label) + gap;
			// Example: a label 60 pixels wide with ascent 12 gives a 64 by 16 box, with the text
			// starting 2 pixels in.
			int height = lineHeight + gap;

			int x = (getWidth() - width) - padX;
			int y = (getHeight() - height) - 0;

			g.fillRoundRect(x, y, width, height, 2, 2);
			g.setColor(getForeground());
			g.drawString(label, x + gap / 2, y + lineHeight);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}
}
