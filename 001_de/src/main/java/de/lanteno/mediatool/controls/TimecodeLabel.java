/*
 * Draws a time value, given in ticks of a TimeBase, as a timecode string. Leading zeros and
 * separators are painted faint and the rest in the current color. setTime reformats and repaints
 * only when the text changes. The size is fixed to the width of a template string, so the label
 * does not shift as digits change.
 */
package de.lanteno.mediatool.controls;

import com.google.common.base.Objects;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkLabelUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class TimecodeLabel extends JComponent {

    private static final String LONG_TIMECODE = "00:00:00:000";
    private static final String SHORT_TIMECODE = "00:00:00:00";

    private String text;
    private final TimeBase frameRate;
    private final boolean showFrames;

    public TimecodeLabel(TimeBase frameRate, long time, boolean showFrames) {
        super();
        this.showFrames = showFrames;
        // A null time base falls back to TimeBase.of(1, 1000).
        this.frameRate = frameRate != null ? frameRate
                : TimeBase.of(1L, 1000L);
        setOpaque(false);
        setTime(time);
    }

    public void setTime(long time) {
        String newText = Timecode.ofTicks(frameRate, time)
                .format(showFrames);
        // Skips the repaint when the same timecode comes in again, as happens for several ticks
        // inside one frame.
        if (!Objects.equal(text, newText)) {
            text = newText;
            repaint(getVisibleRect());
        }
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        // A time base whose doubleValue is at most 0.01 is sized for the longer template, which
        // has a three-digit last field; any other uses the two-digit one.
        int w = fm
                .stringWidth((frameRate.doubleValue() <= 0.01)
                        ? LONG_TIMECODE : SHORT_TIMECODE);
        return new Dimension(w + DarkLabelUI.INSETS.left + DarkLabelUI.INSETS.right, fm.getHeight()
                + DarkLabelUI.INSETS.top + DarkLabelUI.INSETS.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum equal the preferred size, so layouts never stretch or squeeze the
        // label.
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintText(g);
    }

    private void paintText(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        int baseLine = getFontMetrics(getFont()).getAscent();
        Color old = g2d.getColor();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // For "00:01:23:04" the index is 4, giving a faint head "00:0" and a normal tail
        // "1:23:04".
        int firstSignificantPart = firstSignificantIndex();
        String head = text.substring(0, firstSignificantPart);
        String tail = text.substring(firstSignificantPart);

        g2d.setColor(ThemeConstants.LIGHT_GRAY_FAINT);
        g2d.drawString(head, DarkLabelUI.INSETS.left, baseLine + DarkLabelUI.INSETS.top);
        g2d.setColor(old);
        // An all-zero timecode leaves the tail empty, so the whole text is drawn faint.
        if (tail.length() > 0) {
            int headPartWidth = g.getFontMetrics().stringWidth(head);
            g2d.drawString(tail, DarkLabelUI.INSETS.left + headPartWidth, baseLine
                    + DarkLabelUI.INSETS.top);
        }
    }

    /**
     * Returns the index of the first character that is not '0', ':' or ';', or the text length if
     * there is none.
     */
    private int firstSignificantIndex() {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != '0' && ch != ':' && ch != ';') {
                return i;
            }
        }
        return text.length();
    }
}
