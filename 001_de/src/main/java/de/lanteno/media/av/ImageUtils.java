/*
 * Scales, creates, reads and writes AWT images. Scaling and solid fills draw through Graphics2D
 * into new TYPE_INT_ARGB images. Reading and JPEG writing go through ImageIO over buffered streams
 * opened from an IoSource.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.content.IoSource;
import de.lanteno.content.WriteOption;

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

public class ImageUtils {

	private final static Logger logger = LoggerFactory.getLogger(ImageUtils.class);
	
	/**
	 * Applies one scale transform so the whole source fills the new size. For example, 1920x1080
	 * to 960x540 gives factors 0.5 and 0.5. The result is ARGB whatever the source type, and the
	 * graphics context is disposed to free its resources.
	 */
	private static BufferedImage scaleWithHint(BufferedImage originalImage, int newWidth, int newHeight, Object hint) {
		
		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = result.createGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
	    
			g2.scale((float)newWidth / (float)originalImage.getWidth(), (float)newHeight / (float)originalImage.getHeight());
			g2.drawImage(originalImage, 0, 0, null);
		
	    g2.dispose();
		
		return result;
	}
	
	/**
	 * Returns the very same instance when the size already matches, so the result may be the input
	 * itself; otherwise the image is scaled bicubically.
	 */
	public static BufferedImage scaleImage(BufferedImage image, int newWidth, int newHeight) {
		
		int acualWidth = image.getWidth();
		int acualHeight = image.getHeight();
		
		if(acualWidth == newWidth && acualHeight == newHeight) {
			return image;
		} 
		
		return scaleWithHint(image, newWidth, newHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	/**
	 * Width or height of zero or less throws IllegalArgumentException. The fill time is logged at
	 * debug level under the performance marker.
	 */
	public static BufferedImage createSolidImage(int newWidth, int newHeight, Color color) {
		
		Stopwatch sw = Stopwatch.createStarted();
		
		Preconditions.checkArgument(newWidth > 0, "newWidth must be > 0");
		Preconditions.checkArgument(newHeight > 0, "newHeight must be > 0");
		
		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = result.createGraphics();
	    g2.setColor(color);
	    g2.fillRect(0, 0, newWidth, newHeight);
	    g2.dispose();
		
	    logger.debug(MarkerFactory.getMarker("performance"), "Drawing rect " + newWidth + "x" + newHeight + " in " + sw);
		
		return result;
	}
	
	/**
	 * Returns null when ImageIO finds no reader for the data; the stream is closed even if reading
	 * throws.
	 */
	public static BufferedImage readImage(IoSource source, int bufferSize) throws IOException {
		
		BufferedImage result = null;
		
		try(InputStream sourceIs = new BufferedInputStream(source.openInputStream(), bufferSize)) {
			result = ImageIO.read(sourceIs);
		}
		
		return result;
	}
	
	public static BufferedImage readImage(IoSource source) throws IOException {
		int defaultBufferSize = 8000;
		return readImage(source, defaultBufferSize);
	}
	
	/**
	 * Takes the first JPEG writer ImageIO offers and sets explicit quality 0.95. The image stream
	 * closes first, then the finally block disposes the writer and closes the target, even when
	 * writing throws.
	 */
	public static void writeJpeg(BufferedImage bufferedImage, IoSource target, int bufferSize) throws IOException {
		
		ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(0.95f);

		// Write the image to the target stream
		OutputStream targetOs = new BufferedOutputStream(target.openOutputStream(WriteOption.OVERWRITE), bufferSize);
		try {

			try(ImageOutputStream imageOs = ImageIO.createImageOutputStream(targetOs)) {
				imageWriter.setOutput(imageOs);
				imageWriter.write(null, new IIOImage(bufferedImage, null, null), writeParam);
			}
		} finally {
			imageWriter.dispose();
			targetOs.close();
		}
	}
}
