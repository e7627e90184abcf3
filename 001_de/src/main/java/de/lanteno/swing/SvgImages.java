/*
 * Renders SVG resources into images that carry a lazily produced double-resolution variant. A
 * static initializer picks one of two FactorTwoResolutionImage classes by runtime and loads its
 * constructor by reflection. Every loader and renderer here ends in wrapMultiResolution, which
 * needs that constructor.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;

import de.lanteno.swing.svg.SvgRenderer;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.function.Supplier;

import org.apache.batik.transcoder.TranscoderInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgImages {
    private static Logger logger = LoggerFactory.getLogger(SvgImages.class);
    /**
     * Constructor taking (Image, Supplier); it stays null if loading failed, and
     * wrapMultiResolution then throws.
     */
    private static Constructor<?> multiResolutionConstructor;

    static {
        // JetBrains runtimes and Java 9 or later get the Java 9 implementation, all others the Java 8 one.
        String vendor = System.getProperty("java.vendor");
        // The vendor check is case-insensitive through the English locale, and a missing vendor
        // property counts as not JetBrains.
        boolean jbRuntime = vendor != null && vendor.toLowerCase(Locale.ENGLISH).contains("jetbrains");
        try {
            // A specification version starting with "1." (for example "1.8") selects the Java 8
            // class; a version such as "11" selects the Java 9 one.
            String impl = jbRuntime || !System.getProperty("java.specification.version").startsWith("1.") ? "de.lanteno.swing.svg.FactorTwoResolutionImage9"
                    : "de.lanteno.swing.svg.FactorTwoResolutionImage8";
            Class<?> impClass = SvgImages.class.getClassLoader().loadClass(impl);

            multiResolutionConstructor = impClass.getDeclaredConstructor(Image.class, Supplier.class);
        } catch (Exception e) {
            // Failure is only logged, so class loading still succeeds and the error shows up on
            // the first wrap.
            logger.error("Failed to load MultiResolutionImage implementation", e);
        }
    }

    public static Image wrapMultiResolution(Image baseImage, Supplier<Image> doubleResolution) {
        // Throws IllegalStateException when the static initializer did not find the constructor.
        Preconditions.checkState(multiResolutionConstructor != null, "MultiResolutionImage is not available");

        try {
            return (Image)multiResolutionConstructor.newInstance(baseImage, doubleResolution);
        } catch (Exception e) {
            // Reflective failures, including exceptions thrown by the constructor, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public static Image loadSvg(String resourceName) {
        return renderSvg(resourceName, 0, 0, null);
    }

    public static Image loadSvgSized(String resourceName, int w, int h) {
        return renderSvg(resourceName, w, h, null);
    }

    public static Image renderSvg(String location, int width, int height, Color fill) {
        return renderSvgInput(new TranscoderInput(location), width, height, fill);
    }

    /**
     * The base image is rendered now at the current DpiScaler scale. The supplier renders at twice
     * the base pixel size, for example 32x32 for a 16x16 base, and reads the scale only when it is
     * called.
     */
    public static Image renderSvgInput(TranscoderInput input, int width, int height, final Color fill) {
        final BufferedImage image = SvgRenderer.renderSvg(input, width, height, DpiScaler.getScale(), fill);

        return wrapMultiResolution(
            image,
            () -> SvgRenderer.renderSvg(input, image.getWidth(null) * 2, image.getHeight(null) * 2,
                    DpiScaler.getScale(), fill)
        );
    }
}
