package de.lanteno.swing.svg;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.jdesktop.swingx.image.ColorTintFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgRenderer extends ImageTranscoder {
    
    private static final Logger LOG = LoggerFactory.getLogger(SvgRenderer.class);
    
    protected BufferedImage image;
    
    /**
     * Renders the given SVG at given scale and optional tint.
     * If no width/height is given, the original SVG size is used as a base.
     * 
     * @param width        in pixel or 0 for 'original size'
     * @param height       in pixel or 0 for 'original size'
     * @param scale        1.0 for 100% = no resize
     * @param tint         null for no tinting
     * @return             image for the given svg at given size/scale 
     */
    public static BufferedImage renderSvg(TranscoderInput input, int width, int height, float scale, Color tint) {
        SvgRenderer transcoder = new SvgRenderer();
        // The natural size is probed only when no size is given and the image is scaled.
        if (width == 0 && height == 0 && scale != 1.0f) {
            SizeProbe probe = new SizeProbe();
            try {
                probe.transcode(input, null);
            } catch (TranscoderException e) {
                throw new RuntimeException("Error transcoding SVG input {}", e);
            }
            width = probe.getWidth();
            height = probe.getHeight();
            // Both sizes are still 0, so no size hint is set below and Batik uses the natural
            // size.
            if (width == 0 && height == 0) {
                LOG.warn("Couldn't read size from SVG, continuing with unscaled natural size");
            }
        }

        // Example: width 16 at scale 1.5 gives a width hint of 24. A dimension left at 0 sets no
        // hint.
        if (width != 0) {
            transcoder.setWidth(Math.round(width * scale));
        }
        if (height != 0) {
            transcoder.setHeight(Math.round(height * scale));
        }
        try {
            // The output is ignored by writeImage, so null is passed.
            transcoder.transcode(input, null);
        } catch (TranscoderException e) {
            throw new RuntimeException("Error transcoding SVG input {}", e);
        }
        
        final BufferedImage result;
        if (tint == null) {
            result = transcoder.getImage();
        } else {
            result = tint(transcoder.getImage(), tint); 
        }
        return result;
    }

    /**
     * Creates a copy of {@code src} tinted with {@code tint}, drawn with {@code tint}'s alpha channel.
     * 
     * @return  a new image, fully transparent if the tint's alpha is 0
     */
    private static BufferedImage tint(BufferedImage src, Color tint) {
        BufferedImage dest = new BufferedImage(
                src.getWidth(),
                src.getHeight(),
                BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = dest.createGraphics();
        // The tint's alpha becomes the drawing opacity. For example, alpha 128 draws at about 0.5,
        // and alpha 0 leaves the image fully transparent.
        g.setComposite(AlphaComposite.SrcOver.derive(tint.getAlpha() / 255f));
        ColorTintFilter filters = new ColorTintFilter(tint, 1.0f);
        g.drawImage(src, filters, 0, 0);
        g.dispose();

        return dest;
    }
    
    
    public BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Keeps the rendered image instead of writing it to the output.
     */
    public void writeImage(BufferedImage image, TranscoderOutput output) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Batik size hints are floats, so the int is converted.
     */
    public void setWidth(int width) {
        hints.put(KEY_WIDTH, (float)width);
    }

    public void setHeight(int height) {
        hints.put(KEY_HEIGHT, (float)height);
    }
}
