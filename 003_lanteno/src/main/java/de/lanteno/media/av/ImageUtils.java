/*
 * Scales, fills, reads and writes BufferedImages. Scaling and filling draw through a Graphics2D
 * onto a new ARGB image. Reading decodes a buffered stream from a ChannelSource with ImageIO, and
 * writing encodes JPEG at quality 0.95 into a ChannelSource opened for overwrite. Each method that
 * opens a stream also closes it.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.OutputSink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Helpers to deal with images.
 */
public class ImageUtils {
	private static final Logger LOG = LoggerFactory.getLogger(ImageUtils.class);
	
	/**
	 * Draws source onto a new ARGB image scaled by the per-axis ratio, so the result is ARGB
	 * whatever the source type; e.g. 200x100 to 100x100 scales x by 0.5 and y by 1.0.
	 */
	private static BufferedImage scaleWithHint(
			BufferedImage source, int width, int height, Object renderingHint) {
		BufferedImage target =
				new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingHint);
		g.scale(
				((float) width) / source.getWidth(), 
				((float) height) / source.getHeight());
		// Drawing at 0,0 under the scale transform maps the whole source onto the whole target.
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return target;
	}

	/**
	 * Scale an image as required, using bicubic interpolation.
	 * Returns the original if it already has the requested size.
	 */
	public static BufferedImage scale(BufferedImage original, 
			int width, int height) {
		if (original.getWidth() == width && original.getHeight() == height) {
			return original;
		}
		return scaleWithHint(original, width, height,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}
	
	/**
	 * Creates an image of the given size filled with the given color.
	 */
	public static BufferedImage createFilledImage(int newWidth, int newHeight,
			Color color) {
		// The stopwatch only times the fill for the performance-marked debug log.
		Stopwatch stopwatch = Stopwatch.createStarted();
		Preconditions.checkArgument(newWidth > 0, "newWidth must be > 0");
		Preconditions.checkArgument(newHeight > 0, "newHeight must be > 0");
		BufferedImage image = new BufferedImage(newWidth, newHeight,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphic = image.createGraphics();
		graphic.setColor(color);

		graphic.fillRect(0, 0, newWidth, newHeight);
		graphic.dispose();
		LOG.debug(MarkerFactory.getMarker("performance"), "Drawing rect " + newWidth + "x" + newHeight + " in " + stopwatch);
		return image;
	}
	
	public static BufferedImage readImage(ChannelSource source, int bufferSize) throws IOException {
		InputStream is = new BufferedInputStream(source.openInputStream(), bufferSize);
		try {
			// ImageIO.read returns null when no registered reader recognizes the stream; the
			// finally block closes the stream either way.
			return ImageIO.read(is);
		} finally {
			is.close();
		}
	}
	
	public static BufferedImage readImage(ChannelSource source) throws IOException {
		return readImage(source, 8000);
	}
	
	public static void writeJpeg(BufferedImage image,
			ChannelSource output,
			int bufferSize) throws IOException {
		// next() throws NoSuchElementException if no jpg writer is registered.
		ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = imageWriter.getDefaultWriteParam();
		// setCompressionQuality throws IllegalStateException unless the mode is explicit.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.95f);
		OutputStream os = new BufferedOutputStream(output.openOutputStream(OutputSink.OpenOption.OVERWRITE), bufferSize);
		try {
			try (ImageOutputStream imageOs = ImageIO.createImageOutputStream(os)) {
				imageWriter.setOutput(imageOs);
				imageWriter.write(null, new IIOImage(image, null, null), param);
			}
		} finally {
			imageWriter.dispose();
			os.close();
		}
	}
}
