/*
 * Bundles a label text, already shortened by the renderer to fit the cell, with the label font's
 * maximum ascent, maximum descent and metrics. The renderer passes it to the thumbnail panel, and
 * text is the only field readable outside the class.
 */
package de.lanteno.mediatool.filter;

import java.awt.FontMetrics;

class TextPaintInfo
{
    private final int maxAscent;
    private final int maxDescent;
    private final FontMetrics fontMetrics;
    final String text;

    TextPaintInfo(String text, int maxAscent, int maxDescent, FontMetrics fontMetrics)
    {
        this.text = text;
        this.maxAscent = maxAscent;
        this.maxDescent = maxDescent;
        this.fontMetrics = fontMetrics;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("TextPaintInfo [");

        // A null text is left out of the output.
        if (text != null)
            builder.append("text=").append(text).append(", ");

        builder.append(", maxAscend=").append(maxAscent);
        builder.append(", maxDescend=").append(maxDescent);
        builder.append("]");
        return builder.toString();
    }
}
