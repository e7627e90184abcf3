/*
 * Shortens text to fit a pixel width by cutting out its middle and inserting three dots; ellipsize
 * returns the text unchanged when it fits and delegates otherwise.
 */
package de.lanteno.swing;

import com.google.common.base.Strings;

import java.awt.FontMetrics;

public class TextEllipsis {

    public static String ellipsize(String text, FontMetrics fm, int width) {
        if (Strings.isNullOrEmpty(text)) {
            return text;
        }
        // The test is strict, so text exactly as wide as width is still shortened.
        return (fm.stringWidth(text) < width) ? text : ellipsizeMiddle(text, fm, width);
    }

    public static String ellipsizeMiddle(String text, FontMetrics fm, int width) {

        String ret = text;
        String left = "";
        String right = "";
        String dots = "...";
        int strWidth;
        int maxLeftStrWidth;
        int maxRightStrWidth;
        int passedStrWidth;
        char[] chars = text.toCharArray();
        int cLen = chars.length;
        char c;
        int wide = width - fm.stringWidth(dots);
        // If the dots alone need the whole width, only the dots are returned.
        if (wide <= 0) {
            return dots;
        }
        // Example with 10 px per character, 30 px dots and width 100: wide is 70 and the left
        // budget 46, so four characters are kept (40 px). The right loop then adds characters from
        // the end until the total would pass 70, keeping three, for a 100 px result.
        maxLeftStrWidth = (2 * wide) / 3;
        strWidth = 0;
        for (int i = 0; i < cLen; ++i) {
            c = chars[i];
            passedStrWidth = fm.charWidth(c);
            strWidth += passedStrWidth;
            if (strWidth > maxLeftStrWidth) {
                strWidth -= passedStrWidth;
                left = text.substring(0, i);
                break;
            }
        }
        // the right part gets whatever width the left part left over
        maxRightStrWidth = wide;
        for (int i = cLen - 1; i >= 0; --i) {
            c = chars[i];
            passedStrWidth = fm.charWidth(c);
            strWidth += passedStrWidth;
            if (strWidth > maxRightStrWidth) {
                strWidth -= passedStrWidth;
                right = text.substring(i + 1);
                break;
            }
        }
        ret = left + dots + right;
        return ret;
    }
}
