/*
 * Derives a display aspect ratio by inverting the resolution's width:height ratio and multiplying
 * the result by a pixel aspect ratio.
 */
package de.lanteno.media.codec;

public class AspectRatios {

    public static AspectRatio computeRatio(Resolution videoRes, AspectRatio pixelAspectRatio) {
        return AspectRatio.fromDimension(AspectRatio.fromSize(videoRes).invert().multiply(pixelAspectRatio));
    }

    public static AspectRatio computeRatio(Resolution videoRes, Resolution pixelAspectRatio) {
        return computeRatio(videoRes, pixelAspectRatio.getAspectRatio());
    }
}
