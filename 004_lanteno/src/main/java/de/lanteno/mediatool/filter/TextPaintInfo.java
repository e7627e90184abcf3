/*
 * Holds one clipped label string with the font's maximum ascent and descent, as built by
 * ItemCellRenderer.createPaintInfo; only the text is read outside, and the two metrics appear only
 * in toString.
 */
package de.lanteno.mediatool.filter;

class TextPaintInfo
{
    final String text;
    private final int maxAscend;
    private final int maxDescend;

    TextPaintInfo(final String text, final int maxAscend, final int maxDescend)
    {
        this.text = text;
        this.maxAscend = maxAscend;
        this.maxDescend = maxDescend;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("TextPaintInfo [");
        // The text entry is left out when text is null.
        if (text != null)
        {
            builder.append("text=");
            builder.append(text);
            builder.append(", ");
        }
        builder.append(", maxAscend=");
        builder.append(maxAscend);
        builder.append(", maxDescend=");
        builder.append(maxDescend);
        builder.append("]");
        return builder.toString();
    }
}
