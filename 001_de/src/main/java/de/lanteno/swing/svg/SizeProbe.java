package de.lanteno.swing.svg;

import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * An {@link ImageTranscoder} that doesn't actually create a full image but extracts the natural SVG image size.
 */
public class SizeProbe extends ImageTranscoder {

    /**
     * One shared 1x1 image is returned for every probe, so no full-size buffer is allocated.
     */
    private static final BufferedImage PLACEHOLDER = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

    private int width, height;

    /**
     * Batik passes the computed natural size here. Only the size is recorded.
     */
    @Override
    public BufferedImage createImage(int width, int height) {
        this.width = width;
        this.height = height;
        return PLACEHOLDER;
    }

    @Override
    public void writeImage(BufferedImage img, TranscoderOutput output) {
        // noop
    }

    /**
     * Stays 0 until a transcode reaches createImage.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
