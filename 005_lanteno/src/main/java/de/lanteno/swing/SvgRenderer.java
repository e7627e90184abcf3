package de.lanteno.swing;

import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import org.apache.batik.transcoder.TranscoderInput;

/**
 *
 * Renderer that produces an image which is scaled proportional to the ui scaling factor
 * provided by {@link DpiScaler#scaleFactor()}.
 *
 */
public class SvgRenderer {

    /**
     * Takes a standard scale image and a retina scale image supplier and produces an image that can
     * display either depending on {@link DpiScaler#scaleFactor()}.
     *
     * @param fallback Standard scaling image
     * @param delegate Retina scale image
     * @return an image that can display retina scale if this is enabled.
     */
    public static Image lazyRetina(Image fallback, Supplier<Image> delegate) {
        // The delegate supplier is handed over without being called here.
        return SvgImages.wrapMultiResolution(fallback, delegate);
    }

    /**
     * Renders an SVG image to a standard system resolution java.awt.Image.
     *
     * @param svgFileName is the URL pointing to the SVG file
     * @return the rendered svg as java.awt.Image
     */
    public static Image renderSvg(String svgFileName) {
        // Width and height 0 and a null colour are passed on to the rasterizer unchanged.
        return renderSvg(svgFileName, 0, 0, null);
    }

    /**
     * Renders an SVG image to a standard system resolution java.awt.Image sized widthxheight.
     *
     * @param svgFileName is the URL pointing to the SVG file
     * @param width intended desired width
     * @param height intended desired height
     * @return the rendered svg as java.awt.Image
     */
    public static Image renderSvg(String svgFileName, int width, int height) {
        return renderSvg(svgFileName, width, height, null);
    }


    public static Image renderSvg(String svgFileName, int width, int height, Color color) {
        return renderSvg(new TranscoderInput(svgFileName), width, height, color);
    }

    public static Image renderSvg(TranscoderInput inputSvg, int width, int height, Color color) {
        BufferedImage rasterImage;
        // The first raster is made at once, using the scale factor current at this call.
        rasterImage = de.lanteno.swing.svg.SvgRenderer.renderSvg(inputSvg, width, height, DpiScaler.scaleFactor(), color);
        return lazyRetina(rasterImage, () -> {
            // The retina raster asks for twice the pixel size of the first one, e.g. 24x24 becomes
            // 48x48. It reads the scale factor again when the supplier runs.
            return de.lanteno.swing.svg.SvgRenderer.renderSvg(inputSvg, rasterImage.getWidth(null) * 2, rasterImage.getHeight(null) * 2, DpiScaler.scaleFactor(), color);
        });
    }

}
