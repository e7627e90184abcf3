/*
 * Border that, while its owning category panel is highlighted, paints a three-pixel translucent
 * frame inside the given area and then lets InsetBorder paint as usual. The owner's highlighted
 * field is read on every paint, so a change only shows after a repaint.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.border.InsetBorder;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

class HighlightBorder extends InsetBorder
{
	private final boolean rounded;
	private final int thickness;
	private final Color[] colors;
	final NavigatorCategoryPanel owner;
	
	public HighlightBorder(NavigatorCategoryPanel owner)
	{
		super(5, 1, true, true);
		this.owner = owner;
		this.rounded = false;
		this.thickness = 3;
		this.colors = new Color[this.thickness];
		final int alpha = DarkLookAndFeel.translucentSelectionColor.getAlpha();
		// Every ring gets the same colour: the look-and-feel's translucent selection colour, with
		// its own alpha kept.
		for (int i = 0; i < colors.length; i ++)
		{
			this.colors[i] = new Color(
					DarkLookAndFeel.translucentSelectionColor.getRed(), 
					DarkLookAndFeel.translucentSelectionColor.getGreen(),
					DarkLookAndFeel.translucentSelectionColor.getBlue(),
					alpha);
		}
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		if (this.owner.highlighted)
		{
			Color saved = g.getColor();
			for (int i = 0; i < this.thickness; i ++)
			{
				g.setColor(colors[i]);
				if (!this.rounded)
				{
					// Ring i is inset by i on each side and shifted one pixel down; for width 100
					// and height 40 the rects are (0,1,99,37), (1,2,97,35) and (2,3,95,33).
					g.drawRect(x+i, y+i+1, width-i-i-1, height-i-i-3);
				}
				else
				{
					g.drawRoundRect(x+i, y+i, width-i-i-1, height-i-i-1, this.thickness, this.thickness);
				}
			}
			// Restores the caller's colour so the super call and later painting are unaffected.
			g.setColor(saved);
		}
		super.paintBorder(c, g, x, y, width, height);
	}
}
