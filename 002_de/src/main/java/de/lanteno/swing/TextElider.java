/*
 * Shortens text to fit a pixel width by cutting out its middle and putting an ellipsis there. The
 * leading part takes up to two thirds of the room left after the ellipsis, and the rest is filled
 * from the end of the text.
 */
package de.lanteno.swing;

import com.google.common.base.Strings;

import java.awt.FontMetrics;

public class TextElider
{
	public static String truncate(final String text, final FontMetrics metrics, final int maxWidth)
	{
		if (!Strings.isNullOrEmpty(text))
		{
			// The comparison is strict, so text exactly maxWidth wide is still elided.
			if (metrics.stringWidth(text) < maxWidth)
				return text;

			return ellipsize(text, metrics, maxWidth);

		}
		
		return text;
	}

	public static String ellipsize(final String text, final FontMetrics metrics, final int maxWidth)
	{
		String ellipsis = "...";
		int textLength = text.length();
		int ellipsizedWidth = maxWidth - metrics.stringWidth(ellipsis);
		if (ellipsizedWidth <= 0)
			return ellipsis;

		String lead = "";
		String trail = "";
		// the leading part takes up to two thirds of the available width
		int endWidth = 2 * ellipsizedWidth / 3;
		char[] data = text.toCharArray();
		int width = 0;

		for (int i = 0; i < textLength; ++i)
		{
			int charWidth = metrics.charWidth(data[i]);
			width += charWidth;
			if (width > endWidth) {
				width -= charWidth;
				lead = text.substring(0, i);
				break;
			}
		}

		// width carries over from the lead loop, so lead plus trail stays within ellipsizedWidth;
		// for example, maxWidth 100 and a 12-pixel ellipsis leave 88, of which the lead gets up to
		// 58.
		for (int i = (textLength - 1); i >= 0; --i)
		{
			int charWidth = metrics.charWidth(data[i]);
			width += charWidth;
			if (width > ellipsizedWidth) {
				width -= charWidth;
				trail = text.substring(i + 1);
				break;
			}
		}

		return lead + ellipsis + trail;
	}
}
