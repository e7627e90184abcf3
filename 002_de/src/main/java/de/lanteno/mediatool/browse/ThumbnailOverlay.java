/*
 * Paints an image stretched to the component's size and, when enabled, a timecode label on a
 * translucent box in the lower right corner. The label text is formatted once, at construction,
 * and setLabelVisible repaints to show or hide it.
 */
package de.lanteno.mediatool.browse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import de.lanteno.media.av.time.Timecode;

class ThumbnailOverlay extends JComponent  {
	public final static int LABEL_INSET_LEFT = 0;
	public final static int LABEL_INSET_TOP = 2;

	/**
	 * Black at 70% opacity. ThumbnailCellRenderer also uses it behind its timecode label.
	 */
	public final static Color OVERLAY_BACKGROUND = new Color(0.0f, 0.0f, 0.0f, 0.7f);
	public final static Color OVERLAY_FOREGROUND = new Color(200, 200, 200);

	private final BufferedImage image;
	private boolean labelVisible = false;
	private final String label;

	ThumbnailOverlay(BufferedImage image, Timecode timecode, boolean dropFrame) {
		this.image = image;
		label = timecode.format(dropFrame);
		setBackground(OVERLAY_BACKGROUND);
		setForeground(OVERLAY_FOREGROUND);
	}

	public void setLabelVisible(boolean visible) {
		labelVisible = visible;
		repaint();
	}

    /**
     * Draws the image scaled to the component with bicubic interpolation and,
     * if enabled, the timecode label in the lower right corner.
     */
    @Override
	protected void paintComponent(Graphics g2) {
		Graphics2D g = (Graphics2D)g2;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// The background color fills any transparent pixels of the image. No observer is needed
		// because a BufferedImage is already fully loaded.
		g.drawImage(image, 0, 0, getWidth(), getHeight(), getBackground(), null);

		if (labelVisible) {
			FontMetrics fm = g.getFontMetrics(getFont());
			g.setColor(getBackground());
			int h = fm.getAscent();
			// The box is the text width plus 4 by the ascent plus 4: text 60 wide with an ascent
			// of 12 gives a 64 by 16 box.
			int w = fm.stringWidth(label) + 4;
			h += 4; // inset top/bottom
			// With LABEL_INSET_LEFT at 0 the box is flush with the right and bottom edges; in a
			// 160 by 90 component a 64 by 16 box starts at (96, 74).
			int lx = getWidth() - w - LABEL_INSET_LEFT;
			int ly = getHeight() - h - LABEL_INSET_LEFT;
			g.fillRoundRect(lx, ly, w, h, 2, 2);
			g.setColor(getForeground());
			// The text starts 2 pixels in from the box's left edge, and its baseline is one ascent
			// below the box top, so the 4 extra pixels of height lie beneath the baseline.
			g.drawString(label, lx+2, ly + fm.getAscent());
		}
	}

	/**
	 * The size of this component is the image size.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}
}
