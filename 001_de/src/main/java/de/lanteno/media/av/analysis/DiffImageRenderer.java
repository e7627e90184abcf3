/*
 * Draws two signals held as unsigned bytes, plus their sample-by-sample difference, as three
 * stacked waveform rows under a time grid. Each sample becomes one pixel column, so the image is
 * as wide as the longer signal plus the margins. render lays out the labelled rows, rereads both
 * buffers from the start to compute the delta, and drawWaveform paints each row with 128 as its
 * centre line.
 */
package de.lanteno.media.av.analysis;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.UnsignedBytes;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.ImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffImageRenderer {
    public static final int HISTOGRAM_HEIGHT = 256;
    public static final int HEADER_HEIGHT = 50;
    public static final int LEFT_MARGIN = 10;
    public static final int RIGHT_MARGIN = 10;
    public static final int TOP_MARGIN = 10;
    public static final int TICK_SPACING = 20;
    public static final Color CENTER_LINE_COLOR = new Color(0, 200, 255);

    public static final int GRID_STEP = 16;
    public static final int GRID_STEP_MINOR = 16;

    public static final Color GRID_COLOR = new Color(180, 180, 180);
    public static final Color DIVIDER_COLOR = new Color(150, 150, 150);
    public static final int CENTER_VALUE = 128;
    public static final int SAMPLE_RATE = 8000;

    public static final Color TEXT_COLOR = Color.BLACK;

    public final String firstLabel;
    public final String secondLabel;
    public final Signal firstSignal;
    public final Signal secondSignal;
    public final int width;
    public final Logger log = LoggerFactory.getLogger(getClass());

    public DiffImageRenderer(String firstLabel, Signal firstSignal, String secondLabel, Signal secondSignal) {
        checkNotNull(firstSignal);
        checkNotNull(secondSignal);

        this.firstLabel = firstLabel;
        this.firstSignal = firstSignal;
        this.secondLabel = secondLabel;
        this.secondSignal = secondSignal;
        // Lengths of 1000 and 800 samples give 1000 + 10 + 10 = 1020 pixels.
        width = Math.max(firstSignal.getLength(), secondSignal.getLength()) + LEFT_MARGIN + RIGHT_MARGIN;
    }

    public BufferedImage render() {
        List<SeriesEntry> series = new ArrayList<>();
        series.add(new SeriesEntry(this, firstLabel, firstSignal));
        series.add(new SeriesEntry(this, secondLabel, secondSignal));
        // Room for the header, one row per series plus the delta row, and the top margin: 50 + 256
        // * 3 + 10 = 828 pixels for the two series.
        int height = HEADER_HEIGHT + HISTOGRAM_HEIGHT * (series.size() + 1) + TOP_MARGIN;

        BufferedImage bufferedImage = ImageUtils.createSolidImage(width, height, Color.LIGHT_GRAY);
        Graphics graphics = bufferedImage.getGraphics();

        // Draw vertical time axis lines
        final int start = LEFT_MARGIN;
        for (int x = start; x < width - RIGHT_MARGIN; x += TICK_SPACING) {
            graphics.setColor(GRID_COLOR);
            graphics.drawLine(x, TOP_MARGIN, x, height - HEADER_HEIGHT);
            // A grid line is drawn every 20 pixels, but a value is printed only where the offset
            // times 100 divides by 8000, that is every 80 pixels; at offset 80 the printed value
            // is 8000 * 10 / 8000 = 10.
            int seconds100 = (x - start) * 100;
            if (seconds100 % SAMPLE_RATE == 0) {
                // Draw tick value
                graphics.setColor(TEXT_COLOR);
                graphics.drawString(String.valueOf(seconds100 * 10 / SAMPLE_RATE), x - 5, HEADER_HEIGHT - 25);
            }
        }

        int y = HEADER_HEIGHT;
        for (SeriesEntry entry : series) {
            drawWaveform(graphics, y, entry.signal.getData(), entry.signal.getLength(), entry.label, Color.BLUE);
            y += HISTOGRAM_HEIGHT;
            graphics.setColor(DIVIDER_COLOR);
            graphics.drawLine(LEFT_MARGIN, y, width - RIGHT_MARGIN, y);
        }

        // Rewinding makes the delta pass start at sample 0 whatever position earlier reads left.
        ByteBuffer buffer1 = firstSignal.getData();
        buffer1.rewind();
        ByteBuffer buffer2 = secondSignal.getData();
        buffer2.rewind();

        ByteBuffer deltaBuffer = ByteBuffer.allocate(Math.max(firstSignal.getLength(), secondSignal.getLength()));
        for (int i = 0; i < deltaBuffer.limit(); i++) {
            // A shorter signal is padded with the centre value 128, so past its end the other
            // signal is measured against the centre line.
            int b1 = i < firstSignal.getLength() ? UnsignedBytes.toInt(buffer1.get()) : CENTER_VALUE;
            int b2 = i < secondSignal.getLength() ? UnsignedBytes.toInt(buffer2.get()) : CENTER_VALUE;

            int diff_signed = (b1 - b2);
            log.trace("Diff: {}", diff_signed);

            // clip to signed byte value
            diff_signed = MathUtil.clamp(diff_signed, -128, 127);
            int diff = diff_signed + 128; // 0 == -128 --> 128 == CENTER_VALUE
            deltaBuffer.put(UnsignedBytes.checkedCast(diff));
        }

        drawWaveform(graphics, y, deltaBuffer, deltaBuffer.limit(), "Delta", Color.RED);

        return bufferedImage;
    }

    /**
     * Rewinds b and reads len bytes, so len must not exceed the buffer's size; horizontal grid
     * lines fall every 16 pixels inside the 256-pixel row.
     */
    private void drawWaveform(Graphics graphics, int y, ByteBuffer b, int len, String label, Color waveColor) {
        b.rewind();
        graphics.setColor(GRID_COLOR);

        final int max = HISTOGRAM_HEIGHT;

        for (int i = GRID_STEP_MINOR; i < max; i += GRID_STEP_MINOR) {
            int y1 = y + i;
            graphics.drawLine(LEFT_MARGIN, y1, width - RIGHT_MARGIN, y1);
        }

        // begin at left margin
        int x = LEFT_MARGIN;
        for (int i = 0; i < len; i++) {
            // use unsigned byte value 0-255
            int val = UnsignedBytes.toInt(b.get());

            graphics.setColor(val == CENTER_VALUE ? CENTER_LINE_COLOR : waveColor);
            // Each column runs from the row centre at y + 128 to y + 256 - val, so 255 reaches y +
            // 1 near the top, 0 reaches the bottom, and 128 draws a single point.
            graphics.drawLine(x, y + CENTER_VALUE, x, y + max - val);
            x++;
        }

        graphics.setColor(TEXT_COLOR);
        // The label starts at x = 20, 25 pixels below the top of its row.
        graphics.drawString(label, TICK_SPACING, y + HEADER_HEIGHT / 2);
        graphics.setColor(Color.DARK_GRAY);
    }

}
