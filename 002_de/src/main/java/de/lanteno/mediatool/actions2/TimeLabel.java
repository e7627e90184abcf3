/*
 * Lightweight component that paints a formatted timecode at a size fixed by a sample string, so
 * its width stays put as the digits change. setTime formats the ticks with the time base and
 * repaints only when the text differs. Painting fills the background and draws the text inside the
 * DarkLabelUI insets.
 */
package de.lanteno.mediatool.actions2;

import com.google.common.base.Objects;

import de.lanteno.swing.plaf.dark.DarkLabelUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

public class TimeLabel extends JComponent {

    private static final String SAMPLE_WITH_MILLIS = "00:00:00:000"; //$NON-NLS-1$
    
    private static final String SAMPLE_FRAMES = "00:00:00:00"; //$NON-NLS-1$
    
    private final TimeBase timeBase;
    
    private String text;
    
    /**
     * Passed to Timecode.format; it is set from the constructor's dropFrame argument.
     */
    private final boolean frameFormat;

    public TimeLabel(final TimeBase timeBase, final long pos, final boolean dropFrame) {
        super();
        this.frameFormat = dropFrame;
        // A null clock falls back to TimeBase.of(1, 1000).
        this.timeBase = timeBase != null ? timeBase : TimeBase.of(1L, 1000L);
        // Called in the constructor so the text is non-null before the first paint.
        setTime(pos);
        setOpaque(true);
    }
    
    public void setTime(final long ticks) {
        String newText = Timecode.ofTicks(timeBase, ticks).format(frameFormat);
        // Repaints only when the text differs, so repeated updates that format to the same string
        // cause no repaint.
        if (!Objects.equal(text, newText)) {
            text = newText;
            repaint(getVisibleRect());
        }
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        // A time base whose doubleValue is 0.001 takes the millisecond sample, while 0.04 exceeds
        // 0.01 and takes the shorter frame sample. The added 1 widens the result by one pixel.
        int w = metrics.stringWidth(timeBase.doubleValue() <= 0.01 ? SAMPLE_WITH_MILLIS : SAMPLE_FRAMES) + DarkLabelUI.INSETS.left + DarkLabelUI.INSETS.right + 1;
        int h = metrics.getHeight() + DarkLabelUI.INSETS.top + DarkLabelUI.INSETS.bottom;
        return new Dimension(w, h);
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum, preferred and maximum sizes are all equal, so layouts keep the label at its
        // sample size.
        return getPreferredSize();
    }
    
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }


    @Override
    protected void paintComponent(final Graphics g) {
		paintText(g);
    }
    
	private void paintText(final Graphics g) {
        final Graphics2D g2d = (Graphics2D) g;
        FontMetrics metrics = getFontMetrics(getFont());
        int ascent = metrics.getAscent();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final int w = getWidth();
        final int h = getHeight();
        final Color old = g2d.getColor();
        // Fills the whole area itself, which setOpaque(true) requires, because nothing else paints
        // the background here.
        g2d.setColor(getBackground());
        g2d.fillRect(0, 0, w, h);
        g2d.setColor(old);
        // The baseline is the top inset plus the ascent, which puts the top of the text at the
        // inset.
        g2d.drawString(this.text, DarkLabelUI.INSETS.left, DarkLabelUI.INSETS.top + ascent);
	}


}
