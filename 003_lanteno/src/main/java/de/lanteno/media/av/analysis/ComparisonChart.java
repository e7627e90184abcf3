/*
 * Renders two audio channels and their sample-by-sample difference into one image, reading one
 * unsigned byte per sample, centred on 128. The constructor fixes the width at one pixel column
 * per sample of the longer channel. render draws a labelled time grid, one 256-pixel band per
 * channel through drawWaveform, and a third band for the clamped difference. render moves the
 * position of both input buffers.
 */
package de.lanteno.media.av.analysis;

import static com.google.common.primitives.UnsignedBytes.checkedCast;
import static com.google.common.primitives.UnsignedBytes.toInt;
import static de.lanteno.math.MathUtil.clamp;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ImageUtils;
import de.lanteno.media.av.analysis.MediaAnalysis.ChannelBuffer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A digital "Rorschach Test" for two tracks of audio
 */
public class ComparisonChart {

	private class Series {

		public final String label;
		public final ChannelBuffer data;

		private Series(String label, ChannelBuffer data) {
			this.label = label;
			this.data = data;
		}
	}

	public static final int SIZE = 256;
	public static final int MARGIN_TOP = 50;
	public static final int MARGIN = 10;
	public static final int TICK_SPACING = 10;
	public static final int LABEL_OFFSET = 10;
	public static final int GRID_STEP_LABEL = 2 * TICK_SPACING;
	public static final Color ZERO_DIFF_COLOR = new Color(0, 200, 255);
	public static final int WAVE_HEIGHT = 16;
	public static final int WAVE_STEP = WAVE_HEIGHT;
	public static final Color GRID_COLOR = new Color(180, 180, 180);
	public static final Color AXIS_COLOR = new Color(150, 150, 150);
	public static final int ZERO_LEVEL = 128;
	public static final int TICK_UNITS = 8000;
	public static final Color TEXT_COLOR = Color.BLACK;

	public final String firstLabel;
	public final String secondLabel;
	public final ChannelBuffer firstData;
	public final ChannelBuffer secondData;
	public final int width;
	public final Logger log = LoggerFactory.getLogger(getClass());


	public ComparisonChart(String firstLabel, ChannelBuffer firstData, String secondLabel, ChannelBuffer secondData) {
		Preconditions.checkNotNull(firstData);
		Preconditions.checkNotNull(secondData);
		this.firstLabel = firstLabel;
		this.firstData = firstData;
		this.secondLabel = secondLabel;
		this.secondData = secondData;
		// Example: 1000 and 800 samples give 1000 + 10 + 10 = 1020 pixels, and the shorter
		// channel's band simply ends early.
		width = Math.max(firstData.getSampleCount(), secondData.getSampleCount()) + MARGIN + MARGIN;
	}

	public BufferedImage render() {

		List<Series> series = new ArrayList<>();
		series.add(new Series(firstLabel, firstData));
		series.add(new Series(secondLabel, secondData));

		// Two series plus the delta band: 50 + 256 * 3 + 10 = 828 pixels.
		int height = MARGIN_TOP + SIZE * (series.size() + 1) + MARGIN;

		BufferedImage bufferedImage = ImageUtils.createSolidImage(width, height, Color.LIGHT_GRAY);
		Graphics g = bufferedImage.getGraphics();

		for (int xPos = MARGIN; xPos < width - MARGIN; xPos += GRID_STEP_LABEL) {
			g.setColor(GRID_COLOR);
			g.drawLine(xPos, MARGIN, xPos, height - MARGIN_TOP);
			int msOffset = xPos - MARGIN;
			// True only for offsets that are multiples of 80, so every fourth grid line is
			// labelled. For example, offset 80 prints 80 * 1000 / 8000 = 10, while offsets 20, 40
			// and 60 get no label.
			if (msOffset * 100 % TICK_UNITS == 0) {
				g.setColor(TEXT_COLOR);
				g.drawString(String.valueOf(msOffset * 1000 / TICK_UNITS), xPos - 5, MARGIN_TOP / 2);
			}
		}

		// Each series takes one SIZE band below the last, closed by an axis line. After the loop,
		// yCursor is 50 + 512 = 562, where the delta band starts.
		int yCursor = MARGIN_TOP;
		for (Series s : series) {
			drawWaveform(g, yCursor, s.data.getData(), s.data.getSampleCount(), s.label, Color.BLUE);
			yCursor += SIZE;
			int lineY = yCursor;
			g.setColor(AXIS_COLOR);
			g.drawLine(MARGIN, lineY, width-MARGIN, lineY);
		}

		// Rewinding is needed because drawWaveform has already read these buffers to their ends
		// for the two bands above.
		ByteBuffer a = firstData.getData();
		a.rewind();
		ByteBuffer b = secondData.getData();
		b.rewind();
		ByteBuffer diff = ByteBuffer.allocate(Math.max(firstData.getSampleCount(), secondData.getSampleCount()));
		for (int i = 0; i < diff.limit(); i++) {
			// A channel that runs out early is padded with ZERO_LEVEL, so its tail shows the other
			// channel's distance from 128.
			int leftByte = i < firstData.getSampleCount() ? toInt(a.get()) : ZERO_LEVEL;
			int rightByte = i < secondData.getSampleCount() ? toInt(b.get()) : ZERO_LEVEL;
			int absDiff = leftByte - rightByte;
			log.trace("Diff: {}", absDiff);
			// Clamping to -128..127 and adding 128 keeps the value in 0..255, so checkedCast
			// cannot throw. For example, 200 - 40 = 160 clamps to 127 and stores 255, while equal
			// samples store 128.
			diff.put(checkedCast(clamp(absDiff, Byte.MIN_VALUE, Byte.MAX_VALUE) + ZERO_LEVEL));
		}

		drawWaveform(g, yCursor, diff, diff.limit(), "Delta", Color.RED);

		return bufferedImage;

	}

	/**
	 * Draws bCount samples as one-pixel vertical strokes from the band middle (yCursor + 128) to
	 * yCursor + 256 - b, so 255 reaches just below the band top and 0 reaches its bottom. The
	 * buffer is rewound first, so it must hold at least bCount bytes or get throws
	 * BufferUnderflowException.
	 */
	private void drawWaveform(Graphics g, int yCursor, ByteBuffer bytes, int bCount, String label, Color color) {
		bytes.rewind();
		g.setColor(GRID_COLOR);
		// Fifteen horizontal guide lines, every 16 pixels from 16 to 240 inside the band.
		for (int step = WAVE_STEP; step < SIZE; step += WAVE_STEP) {
			int lineY = yCursor + step;
			g.drawLine(MARGIN, lineY, width - MARGIN, lineY);
		}
		int x = MARGIN;
		for (int i = 0; i < bCount; i++) {
			int b = toInt(bytes.get());
			// A sample at exactly 128 collapses to a single pixel on the middle line, so the
			// colour change is what marks it.
			g.setColor(b == ZERO_LEVEL ? ZERO_DIFF_COLOR : color);
			g.drawLine(x, yCursor + ZERO_LEVEL, x, (yCursor + SIZE) - b);
			x++;
		}
		g.setColor(TEXT_COLOR);
		g.drawString(label, LABEL_OFFSET * 2, yCursor + LABEL_OFFSET * 2 + 5);
		g.setColor(Color.DARK_GRAY);
	}
}
