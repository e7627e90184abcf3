/*
 * Renders a blurred, tinted shadow from an image's alpha channel. Size, opacity and colour are
 * bound properties: the setters clamp or reject values and fire PropertyChangeEvents through one
 * PropertyChangeSupport. createShadow reads them at call time and runs a horizontal, then a
 * vertical, running-sum box blur. The output is 2 * size larger than the source in each dimension.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.swingx.util.GraphicsUtilities;

public class ShadowRenderer
{
	public static final String SIZE_PROPERTY = "shadow_size";
	public static final String OPACITY_PROPERTY = "shadow_opacity";
	public static final String COLOR_PROPERTY = "shadow_color";

	private int size = 5;
	private float opacity = .5f;
	private Color color = Color.BLACK;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public ShadowRenderer()
	{
		this(5, .5f, Color.BLACK);
	}

	public ShadowRenderer(int size, float opacity, Color color)
	{
		// Routed through the setters, so the given values are clamped the same way as later
		// changes.
		this.setSize(size);
		this.setOpacity(opacity);
		this.setColor(color);
	}

	public void addChangeListener(PropertyChangeListener listener)
	{
		this.changeSupport.addPropertyChangeListener(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener)
	{
		this.changeSupport.removePropertyChangeListener(listener);
	}

	public Color getColor()
	{
		return this.color;
	}

	public void setColor(Color color)
	{
		// A null colour is ignored and the previous colour stays.
		if (color != null)
		{
			Color oldColor = this.color;
			this.color = color;

			this.changeSupport.firePropertyChange(COLOR_PROPERTY, oldColor, this.color);
		}
	}

	public float getOpacity()
	{
		return this.opacity;
	}

	public void setOpacity(float opacity)
	{
		float oldOpacity = this.opacity;
		// Example: 1.5 is stored as 1 and -0.2 as 0.
		if (opacity < 0f)
		{
			this.opacity = 0f;
		}
		else if (opacity > 1.0)
		{
			this.opacity = 1f;
		}
		else
		{
			this.opacity = opacity;
		}

		this.changeSupport.firePropertyChange(OPACITY_PROPERTY, oldOpacity, this.opacity);
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		int oldSize = this.size;
		// Negative sizes become 0, which makes createShadow skip blurring.
		if (size < 0)
		{
			this.size = 0;
		}
		else
		{
			this.size = size;
		}

		this.changeSupport.firePropertyChange(SIZE_PROPERTY, new Integer(oldSize), new Integer(this.size));
	}

	public BufferedImage createShadow(BufferedImage image)
	{
		// Two-pass box blur: the horizontal pass writes the blurred alpha values,
		// the vertical pass blurs them again and applies the shadow colour and opacity.
		int shadowSize = this.size * 2;
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		// Example: a 10x10 image with size 5 yields a 20x20 shadow.
		int dstWidth = srcWidth + shadowSize;
		int dstHeight = srcHeight + shadowSize;
		int left = this.size;
		int right = shadowSize - left;
		int yStop = dstHeight - right;
		// The colour's own alpha is dropped; the shadow's alpha comes from the blur.
		int shadowRGB = this.color.getRGB() & 0x00FFFFFF;
		// Ring buffer of the last shadowSize alpha samples; aSum is kept equal to their sum.
		int[] aHistory = new int[shadowSize];
		int historyIdx = 0;

		int aSum;

		BufferedImage dst = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_INT_ARGB);

		int[] dstBuffer = new int[dstWidth * dstHeight];
		int[] srcBuffer = new int[srcWidth * srcHeight];
		GraphicsUtilities.getPixels(image, 0, 0, srcWidth, srcHeight, srcBuffer);

		// With size 0 there is no blur: the shadow is the source alpha scaled by the opacity.
		if (shadowSize == 0)
		{
			for (int i = 0; i < srcBuffer.length; i++)
			{
				// With size 0 the destination has the source's dimensions, so both buffers index
				// the same pixels.
				dstBuffer[i] = ((int) ((srcBuffer[i] >>> 24) * this.opacity) << 24) | shadowRGB;
			}

			GraphicsUtilities.setPixels(dst, 0, 0, dstWidth, dstHeight, dstBuffer);
			return dst;
		}

		// Buffer distance to the pixel `right` rows below, which the vertical pass reads ahead.
		int lastPixelOffset = right * dstWidth;
		float hSumDivider = 1.0f / shadowSize;
		float vSumDivider = this.opacity / shadowSize;

		// Window sums range up to 255 * shadowSize, which fits the 256 * shadowSize table, so each
		// lookup replaces a division. Example: shadowSize 10 and sum 1275 give 127, or 63 in the
		// vertical table at opacity 0.5.
		int[] hSumLookup = new int[256 * shadowSize];

		for (int i = 0; i < hSumLookup.length; i++)
		{
			hSumLookup[i] = (int) (i * hSumDivider);
		}

		int[] vSumLookup = new int[256 * shadowSize];

		for (int i = 0; i < vSumLookup.length; i++)
		{
			vSumLookup[i] = (int) (i * vSumDivider);
		}

		int srcOffset = 0;
		// Blurred rows start `left` rows down; the top and bottom rows stay zero for the vertical
		// pass.
		int dstOffset = left * dstWidth;

		for (int srcY = 0; srcY < srcHeight; srcY++)
		{
			aSum = 0;
			historyIdx = 0;

			for (int i = 0; i < shadowSize; i++)
			{
				aHistory[i] = 0;
			}

			for (int srcX = 0; srcX < srcWidth; srcX++)
			{
				int aLookup = aSum;

				// The output is written before the current pixel enters the window, so a source
				// pixel at column x affects columns x+1 to x+shadowSize.
				dstBuffer[dstOffset++] = hSumLookup[aLookup] << 24;

				aSum -= aHistory[historyIdx];
				aLookup = srcBuffer[srcOffset++] >>> 24;
				aHistory[historyIdx] = aLookup;
				aSum += aLookup;

				if (++historyIdx >= shadowSize)
				{
					historyIdx -= shadowSize;
				}
			}

			// Drains the window for shadowSize more columns, so each row emits srcWidth +
			// shadowSize = dstWidth values.
			for (int i = 0; i < shadowSize; i++)
			{
				int aLookup = aSum;
				dstBuffer[dstOffset++] = hSumLookup[aLookup] << 24;
				aSum -= aHistory[historyIdx];

				if (++historyIdx >= shadowSize)
				{
					historyIdx -= shadowSize;
				}
			}
		}

		int rowLength = dstWidth;
		int startY = 0;

		for (int x = 0; x < dstWidth; x++)
		{
			int dstIdx = startY;
			aSum = 0;
			historyIdx = 0;

			// Leading zeros stand for the `left` rows above the image in this column's first
			// window.
			for (int i = 0; i < left; i++)
			{
				aHistory[historyIdx++] = 0;
			}

			// Preloads the first `right` rows, so the output at row y averages rows y-left to
			// y+right-1.
			for (int i = 0; i < right; i++)
			{
				int aLookup = dstBuffer[dstIdx] >>> 24;
				aHistory[historyIdx++] = aLookup;
				aSum += aLookup;
				dstIdx += rowLength;
			}

			dstIdx = x;
			historyIdx = 0;

			for (int i = 0; i < yStop; i++)
			{
				// Writing in place works because later reads are at dstIdx + lastPixelOffset, rows
				// not yet overwritten.
				dstBuffer[dstIdx] = (vSumLookup[aSum] << 24) | shadowRGB;
				aSum -= aHistory[historyIdx];
				int aLookup = dstBuffer[dstIdx + lastPixelOffset] >>> 24;
				aHistory[historyIdx] = aLookup;
				aSum += aLookup;

				if (++historyIdx >= shadowSize)
				{
					historyIdx -= shadowSize;
				}

				dstIdx += rowLength;
			}

			// For the last `right` rows there is nothing left to read ahead, so the window only
			// drains.
			for (int i = yStop; i < dstHeight; i++)
			{
				dstBuffer[dstIdx] = (vSumLookup[aSum] << 24) | shadowRGB;
				aSum -= aHistory[historyIdx];

				if (++historyIdx >= shadowSize)
				{
					historyIdx -= shadowSize;
				}

				dstIdx += rowLength;
			}

			// startY tracks x, the buffer index of this column's top pixel.
			startY++;
		}

		GraphicsUtilities.setPixels(dst, 0, 0, dstWidth, dstHeight, dstBuffer);

		return dst;
	}
}
