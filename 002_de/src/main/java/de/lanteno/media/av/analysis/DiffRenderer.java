/*
 * Draws two 8-bit audio channels and their sample-by-sample difference as one image with three
 * stacked bands. The constructor sizes the width to the longer channel plus margins. render builds
 * a Track per channel and lays a vertical time grid over the image. It draws each track's waveform
 * with drawWaveform, then computes the delta series and draws it in the third band. Samples are
 * read as unsigned bytes, one byte per sample, with 0x80 as the zero line, and the sample buffers
 * are rewound before each read.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;

import de.lanteno.math.MathUtils;
import de.lanteno.media.codec.ImageFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render diff of two audio streams.
 */
public class DiffRenderer {

    /**
     * Height of each band in pixels: one pixel per unsigned byte value from 0 to 255.
     */
    public static final int BAND_SIZE = 256;

    public static final int HEADER_HEIGHT = 50;

    public static final int LEFT_MARGIN = 10;

    public static final int RIGHT_MARGIN = 10;

    public static final int BOTTOM_MARGIN = 10;

    public static final int GRID_STEP = 20;

    public static final Color GRID_COLOR = new Color(0, 200, 255);

    public static final int TICK_SPACING_X = 16;

    public static final int TICK_SPACING_Y = 16;

    public static final Color GRID_LINE_COLOR = new Color(180, 180, 180);

    public static final Color ZERO_LINE_COLOR = new Color(150, 150, 150);

    /**
     * The unsigned byte value treated as silence, midway in 0 to 255; samples at this value are
     * drawn in GRID_COLOR.
     */
    public static final int ZERO_LEVEL = 0x80;

    /**
     * Divisor for time labels: a label is drawn where offset * 100 is a multiple of it, and it
     * reads offset * 1000 / SCALE_FACTOR.
     */
    public static final int SCALE_FACTOR = 8000;

    public static final Color TEXT_COLOR = Color.BLACK;

    public final String title1;

    public final String title2;

    public final ChannelBuffer data1;

    public final ChannelBuffer data2;

    public final int width;

    public final Logger log = LoggerFactory.getLogger(getClass());

    public DiffRenderer(String title1, ChannelBuffer data1, String title2, ChannelBuffer data2) {
        Preconditions.checkNotNull(data1);
        Preconditions.checkNotNull(data2);

        this.title1 = title1;
        this.data1 = data1;
        this.title2 = title2;
        this.data2 = data2;
        // One pixel column per sample of the longer channel plus both margins: counts of 1000 and
        // 800 give a width of 1020.
        this.width = Math.max(data1.getCount(), data2.getCount()) + LEFT_MARGIN + RIGHT_MARGIN;
    }

    public BufferedImage render() {
        // Generate series to render
        List<Track> series = new ArrayList<>();
        // The order fixes the band order: first channel on top, second below it, delta last.
        series.add(new Track(this, this.title1, this.data1));
        series.add(new Track(this, this.title2, this.data2));

        // One band per track plus one for the delta: with two tracks, 50 + 256 * 3 + 10 = 828
        // pixels.
        int height = (HEADER_HEIGHT + BAND_SIZE * (series.size() + 1)) + BOTTOM_MARGIN;

        BufferedImage result = ImageFactory.filledImage(this.width, height, Color.LIGHT_GRAY);
        Graphics g = result.getGraphics();

        // Draw vertical lines
        int vpos = width - RIGHT_MARGIN;
        // Vertical lines every 20 pixels from the left margin up to, but not including, the right
        // margin.
        for (int step = LEFT_MARGIN; step < vpos; step += GRID_STEP) {
            int top = 10;
            // Lines run from y = 10 down to 50 pixels above the bottom edge.
            int bottom = height - HEADER_HEIGHT;

            g.setColor(GRID_LINE_COLOR);
            g.drawLine(step, top, step, bottom);

            int time = step - LEFT_MARGIN;
            // Offsets advance by 20, and offset * 100 is a multiple of 8000 only when the offset
            // is a multiple of 80, so labels appear at offsets 0, 80, 160 and so on.
            if ((time * 100) % SCALE_FACTOR == 0) {
                g.setColor(TEXT_COLOR);
                // The label text is offset * 1000 / 8000: offsets 0, 80 and 160 read 0, 10 and 20,
                // drawn 25 pixels above the header's lower edge.
                g.drawString(String.valueOf((time * 1000) / SCALE_FACTOR), step - 5, HEADER_HEIGHT - 25);
            }
        }

        int top = HEADER_HEIGHT;
        for (Track serie : series) {
            drawWaveform(g, top, serie.series.getSamples(), serie.series.getCount(), serie.label, Color.BLUE);
            // Each track moves top down by one band, and the separator is drawn at the new top,
            // where the next band starts; after two tracks top is 50 + 512 = 562 for the delta.
            top += BAND_SIZE;

            // Draw separator line below the band
            int y = top;
            g.setColor(ZERO_LINE_COLOR);
            g.drawLine(LEFT_MARGIN, y, width - RIGHT_MARGIN, y);
        }

        ByteBuffer buffer1 = this.data1.getSamples();
        // The buffers are rewound here because drawWaveform has just read them; without this, the
        // get calls below would start where drawing stopped.
        buffer1.rewind();
        ByteBuffer buffer2 = this.data2.getSamples();
        buffer2.rewind();

        // One delta byte per sample of the longer channel; the loop ends once put has moved the
        // position to the limit.
        ByteBuffer delta = ByteBuffer.allocate(Math.max(this.data1.getCount(), this.data2.getCount()));
        while (delta.limit() > delta.position()) {
            int i = delta.position();
            // Past the end of a shorter channel its value is taken as 128, the zero level, so the
            // delta there is the other channel measured against silence.
            int value1 = (i < this.data1.getCount()) ? UnsignedBytes.toInt(buffer1.get()) : 128;
            int value2 = (i < this.data2.getCount()) ? UnsignedBytes.toInt(buffer2.get()) : 128;

            int diff = value1 - value2;
            log.trace("Diff: {}", diff);
            // The raw difference lies in -255 to 255; it is clamped to -128 to 127 and shifted by
            // 128 into 0 to 255. Example: 200 - 50 = 150, clamped to 127, stored as 255; equal
            // samples store 128.
            diff = MathUtils.clamp(diff, -128, 127) + 128;
            // After the clamp the value is always in 0 to 255, so checkedCast does not throw.
            delta.put(UnsignedBytes.checkedCast(diff));
        }

        // After the loop, delta's position sits at its limit; drawWaveform rewinds it before
        // reading.
        drawWaveform(g, top, delta, delta.limit(), "Delta", Color.RED);
        return result;
    }

    private void drawWaveform(Graphics g, int top, ByteBuffer samples, int count, String label, Color color) {
        // Reading always starts at the first sample, whatever position earlier readers left.
        samples.rewind();

        // Draw grid
        g.setColor(GRID_LINE_COLOR);
        // Horizontal lines every 16 pixels inside the band, at offsets 16 to 240, fifteen in all.
        for (int y = TICK_SPACING_Y; y < BAND_SIZE; y += TICK_SPACING_Y) {
            int lineY = top + y;
            g.drawLine(LEFT_MARGIN, lineY, this.width - RIGHT_MARGIN, lineY);
        }

        // Draw data lines
        int x = LEFT_MARGIN;
        // Sample i goes to column LEFT_MARGIN + i; count must not exceed the bytes left in the
        // buffer.
        for (int i = 0; i < count; i++) {
            int value = UnsignedBytes.toInt(samples.get());

            Color lineColor = color;
            if (value == ZERO_LEVEL) {
                lineColor = GRID_COLOR;
            }
            g.setColor(lineColor);
            // Each sample is a vertical stroke from the zero line at top + 128 to top + 256 -
            // value: 255 reaches top + 1, 0 reaches the band bottom, and 128 is a single point.
            g.drawLine(x, top + ZERO_LEVEL, x, top + BAND_SIZE - value);
            x++;
        }

        // Draw labels
        g.setColor(TEXT_COLOR);
        // The label sits 10 pixels inside the left margin and 25 pixels below the band top.
        g.drawString(label, LEFT_MARGIN + 10, top + 25);

        g.setColor(Color.DARK_GRAY);
    }
}
