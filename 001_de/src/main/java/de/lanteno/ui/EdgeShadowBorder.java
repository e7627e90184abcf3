/*
 * Draws a horizontal shadow band along one edge of a component and a thin edge-plus-highlight
 * strip along the opposite edge. The constructor pre-renders both strips as images one pixel wide,
 * which paintBorder stretches across the component's width. One image is drawn at the top and the
 * other is anchored to the bottom. flipped decides which edge gets the shadow, and reversed picks
 * a blurred band over a linear gradient.
 */
package de.lanteno.ui;

import de.lanteno.swing.async.DpiScaler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.border.AbstractBorder;

import org.jdesktop.swingx.image.GaussianBlurFilter;

public class EdgeShadowBorder extends AbstractBorder
{
	/**
	 * With thickness 1, scaledSize 8 and secondarySize 2, the unflipped result is top 3 and bottom
	 * 9; flipped swaps them.
	 */
	public static final Insets computeInsets(int scaledSize, int secondarySize, boolean flipped)
	{
		return new Insets(flipped ? scaledSize + thickness : secondarySize + 1, 0, flipped ? secondarySize + 1 : scaledSize + thickness, 0);
	}
	
	/**
	 * These static values are shared by every instance, in both the insets and the image heights.
	 */
	static int thickness = 1;
	static Color shadowColor = new Color(0f, 0f, 0f, .6f); // black
	public static Color highlightColor = new Color(1f, 1f, 1f, .18f); // white
	static Color edgeColor = new Color(0f, 0f, 0f, .15f);
	private int scaledSize;
	private int secondarySize;
	private boolean flipped;
	private boolean reversed = false;
	private BufferedImage firstImage;
	private BufferedImage secondImage;

	public EdgeShadowBorder(int scaledSize, int secondarySize, boolean flipped, boolean reversed)
	{
		// Only scaledSize is DPI-scaled; secondarySize stays in raw pixels.
		this.scaledSize = DpiScaler.scale(scaledSize);
		this.secondarySize = secondarySize;
		this.flipped = flipped;
		this.reversed = reversed;

		// flipped puts the shadow in firstImage, drawn at the top, and the edge strip in
		// secondImage, drawn at the bottom.
		if (flipped)
		{
			if (scaledSize > 0)
			{
				firstImage = reversed ? createBlurred(1) : createGradient(1);
			}
			else
			{
				// Without a shadow size, the shadow is a plain line thickness rows high.
				firstImage = new BufferedImage(1, thickness, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = firstImage.createGraphics();
				g2.setColor(shadowColor);
				g2.fillRect(0, 0, 1, thickness);
			}

			if (secondarySize > 0)
			{
				// The strip is one edgeColor row followed by secondarySize highlight rows.
				secondImage = new BufferedImage(1, secondarySize + 1, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = secondImage.createGraphics();
				g2.setColor(edgeColor);
				g2.fillRect(0, 0, 1, 1);
				g2.setColor(highlightColor);
				g2.fillRect(0, 1, 1, secondarySize);
			}
		}
		else
		{
			if (scaledSize > 0)
			{
				secondImage = reversed ? createBlurred(1) : createGradient(1);
			}
			else
			{
				secondImage = new BufferedImage(1, thickness, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = secondImage.createGraphics();
				g2.setColor(shadowColor);
				g2.fillRect(0, 0, 1, thickness);
			}

			if (secondarySize > 0)
			{
				firstImage = new BufferedImage(1, secondarySize + 1, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = firstImage.createGraphics();
				g2.setColor(edgeColor);
				g2.fillRect(0, 0, 1, 1);
				g2.setColor(highlightColor);
				g2.fillRect(0, 1, 1, secondarySize);
			}
		}
	}

	public EdgeShadowBorder(int scaledSize, int secondarySize, boolean flipped)
	{
		this(scaledSize, secondarySize, flipped, true);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.translate(x, y);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		if (firstImage != null)
			g2d.drawImage(firstImage, 0, 0, width, firstImage.getHeight(), null);
		if (secondImage != null)
			g2d.drawImage(secondImage, 0, height - secondImage.getHeight(), width, secondImage.getHeight(), null);

		// Disposing the copy made by create leaves the caller's Graphics translation and hints
		// untouched.
		g2d.dispose();
	}

	private BufferedImage createGradient(int width)
	{
		BufferedImage image = new BufferedImage(width, scaledSize + thickness, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		LinearGradientPaint paint;
		
		// reversed runs the gradient from the bottom row (20% black) up to transparent at the top;
		// otherwise it runs from top to bottom.
		if (reversed)
		{
			if (thickness > 1)
			{
				paint = new LinearGradientPaint(0, scaledSize + thickness, 0f, 0, new float[]{0f, thickness - (1 / (scaledSize + thickness)), 1f}, new Color[]{ new Color(0f, 0f, 0f, .2f), new Color(0f, 0f, 0f, .2f), new Color(0, 0, 0, 0)});
			}
			else
			{	
				paint = new LinearGradientPaint(0, scaledSize + thickness, 0f, 0, new float[]{0f, 1f}, new Color[]{ new Color(0f, 0f, 0f, .2f), new Color(0, 0, 0, 0)});
			}
		}
		else
		{
			if (thickness > 1)
			{
				paint = new LinearGradientPaint(0, 0, 0f, scaledSize + thickness, new float[]{0f, thickness - (1 / (scaledSize + thickness)), 1f}, new Color[]{ new Color(0f, 0f, 0f, .2f), new Color(0f, 0f, 0f, .2f), new Color(0, 0, 0, 0)});
			}
			else
			{	
				paint = new LinearGradientPaint(0, 0, 0f, scaledSize + thickness, new float[]{0f, 1f}, new Color[]{ new Color(0f, 0f, 0f, .2f), new Color(0, 0, 0, 0)});
			}
		}
		
		g2.setPaint(paint);
		
		g2.fillRect(0, 0, width, scaledSize + thickness);
		g2.dispose();

		return image;
	}

	private BufferedImage createBlurred(int width)
	{
		// Height is scaledSize plus thickness, so with 8 and 1 the band is 9 rows and the blur
		// radius is 7.
		BufferedImage tmp = new BufferedImage(width, scaledSize + thickness, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) tmp.getGraphics();
		g2.setColor(shadowColor);
		
		if (reversed)
		{
			// reversed puts the solid band in the last thickness rows, so the shadow fades upward
			// once blurred.
			g2.fillRect(0, (scaledSize + thickness) - thickness, width, thickness);
		}
		else
		{
			g2.fillRect(0, 0, width, thickness);
		}
		
		BufferedImage result = new BufferedImage(width, scaledSize + thickness, BufferedImage.TYPE_INT_ARGB);
		new GaussianBlurFilter(scaledSize - thickness).filter(tmp, result);

		return result;
	}

	@Override
	public boolean isBorderOpaque()
	{
		// The shadow and highlight colors are translucent, so the border does not paint every
		// pixel.
		return false;
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		return getInsets();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// Fills the caller's Insets object in place, as AbstractBorder's contract allows, instead
		// of returning a new one.
		Insets in = getInsets();
		insets.left = in.left;
		insets.top = in.top;
		insets.right = in.right;
		insets.bottom = in.bottom;
		return insets;
	}

	public Insets getInsets()
	{
		return computeInsets(scaledSize, secondarySize, flipped);
	}
}
