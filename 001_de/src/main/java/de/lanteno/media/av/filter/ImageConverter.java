/*
 * Converts one decoded frame to a BufferedImage in two passes. Every pixel of plane 0 is unpacked
 * to ARGB by pixel, which picks byte offsets by PixelFormat, into an intermediate TYPE_INT_ARGB
 * image. That image is returned as is or drawn into one of the type held in imageType. The frame's
 * buffer is read only through a duplicate with absolute gets, so its position and limit stay as
 * the caller left them.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.FrameParameters;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies a decoded video frame with packed 8-bit RGB or gray pixels into a BufferedImage. The
 * image type is TYPE_INT_RGB unless another BufferedImage type is set; the frame is not released.
 */
public class ImageConverter {

	private final AtomicInteger imageType = new AtomicInteger(BufferedImage.TYPE_INT_RGB);

	public AtomicInteger getImageType() {
		return imageType;
	}

	public BufferedImage toImage(MediaBuffer frame) {
		FrameParameters params = frame.getMetadata(FrameParameters.class);
		int width = params.getFrameSize().getWidth();
		int height = params.getFrameSize().getHeight();
		PixelFormat format = params.getPixelFormat();
		int stride = params.getStride(0);
		ByteBuffer data = frame.getBuffer(0).duplicate();
		BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// Row y starts y strides after the buffer's position, so padding at line ends is
			// skipped; e.g. RGB24, width 2, stride 8: row 1 starts at position+8, and its pixel 1
			// reads bytes position+11 to position+13.
			int line = data.position() + y * stride;
			for (int x = 0; x < width; x++) {
				row[x] = pixel(format, data, line, x);
			}
			argb.setRGB(0, y, width, 1, row, 0, width);
		}
		// ARGB needs no second pass; for any other type drawImage converts the pixels into the new
		// image.
		if (imageType.get() == BufferedImage.TYPE_INT_ARGB) {
			return argb;
		}
		BufferedImage result = new BufferedImage(width, height, imageType.get());
		Graphics2D g = result.createGraphics();
		try {
			g.drawImage(argb, 0, 0, null);
		} finally {
			g.dispose();
		}
		return result;
	}

	/**
	 * One pixel as ARGB; formats without alpha are opaque.
	 */
	private static int pixel(PixelFormat format, ByteBuffer data, int line, int x) {
		switch (format) {
			case RGB24:
				return argb(0xff, data, line + 3 * x, line + 3 * x + 1, line + 3 * x + 2);
			case BGR24:
				return argb(0xff, data, line + 3 * x + 2, line + 3 * x + 1, line + 3 * x);
			case RGB0:
				return argb(0xff, data, line + 4 * x, line + 4 * x + 1, line + 4 * x + 2);
			case RGBA:
				return argb(u8(data, line + 4 * x + 3), data, line + 4 * x, line + 4 * x + 1, line + 4 * x + 2);
			case BGRA:
				return argb(u8(data, line + 4 * x + 3), data, line + 4 * x + 2, line + 4 * x + 1, line + 4 * x);
			case ARGB:
				return argb(u8(data, line + 4 * x), data, line + 4 * x + 1, line + 4 * x + 2, line + 4 * x + 3);
			case ABGR:
				return argb(u8(data, line + 4 * x), data, line + 4 * x + 3, line + 4 * x + 2, line + 4 * x + 1);
			case GRAY8:
				// Gray repeats its one byte in all three colour channels.
				return argb(0xff, data, line + x, line + x, line + x);
			default:
				throw new IllegalArgumentException("Cannot convert frames of pixel format " + format + " to an image");
		}
	}

	private static int argb(int alpha, ByteBuffer data, int r, int g, int b) {
		// e.g. alpha 0xff with bytes 0x10, 0x20, 0x30 gives 0xff102030.
		return alpha << 24 | u8(data, r) << 16 | u8(data, g) << 8 | u8(data, b);
	}

	private static int u8(ByteBuffer data, int index) {
		// Masking turns the signed byte into 0 to 255, so bytes above 0x7f do not spread sign bits
		// over the higher channels.
		return data.get(index) & 0xff;
	}
}
