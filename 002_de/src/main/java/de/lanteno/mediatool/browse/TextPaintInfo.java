/*
 * Holds a name already elided to the cell width, with the font's maximum ascent and descent and
 * the metrics used to measure it. The renderer creates it and passes it to the overlay.
 */
package de.lanteno.mediatool.browse;

import java.awt.FontMetrics;

class TextPaintInfo {

  final String text;

  private final int maxAscent;
  private final int maxDescent;
  private final FontMetrics fontMetrics;

  TextPaintInfo(String displayString, int ascend, int descend, FontMetrics fontMetrics) {
    text = displayString;
    maxAscent = ascend;
    maxDescent = descend;
    this.fontMetrics = fontMetrics;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("TextPaintInfo [");
    // A null text is left out, and fontMetrics is never printed.
    if (text != null) {
      builder.append("text=");
      builder.append(text);
      builder.append(", ");
    }
    builder.append(", maxAscend=");
    builder.append(maxAscent);
    builder.append(", maxDescend=");
    builder.append(maxDescent);
    builder.append("]");
    return builder.toString();
  }

}
