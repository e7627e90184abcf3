/*
 * Carries frame-extraction settings in final package-private fields that only
 * ExtractionConfigBuilder fills, through the package-private constructor at build time. Getters
 * expose each setting, and toString prints them all. Because the builder reads the fields directly
 * in applyConfig, a config can be copied into a new builder, changed and rebuilt without touching
 * the original.
 */
package de.lanteno.media.components.extraction;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.threshold.MediaValue;
import de.lanteno.media.components.lut.FrameProcessor;

/**
 * Configuration for frame extraction.
 */
public class ExtractionConfig {

    /**
     * The requested size; ExtractionStreamSelector.computeTargetDimension swaps it for 90 or 270
     * degree streams and fits it to each stream with scalingStrategy.
     */
    final Dimension2 targetDimension;
    final ScalingStrategy scalingStrategy;
    final int numFrames;
    final MediaValue frameExtractionThreshold;
    /**
     * Both LUTs are null unless set on the builder; FilterSetup.applyLut requires a non-null
     * processor, so a null LUT must not be passed to it.
     */
    final FrameProcessor cameraLut;
    final FrameProcessor creativeLut;
    /**
     * Passed with a LUT file to Filters.lut3d by FilterSetup.applyLut.
     */
    final InterpolationMode interpolationMode;
    final boolean stitchThumbnails;
    final ImageFormat format;
    final double jpegQuality;
    final boolean returnEncoded;
    final boolean legacyCaching;

    /**
     * Copies each builder field once, so later builder changes do not reach a config already
     * built; referenced objects such as the LUT processors are shared, not copied.
     */
    ExtractionConfig(ExtractionConfigBuilder builder) {
        this.targetDimension = builder.targetDimension;
        this.scalingStrategy = builder.scalingStrategy;
        this.numFrames = builder.numFrames;
        this.frameExtractionThreshold = builder.frameExtractionThreshold;
        this.cameraLut = builder.cameraLut;
        this.creativeLut = builder.creativeLut;
        this.interpolationMode = builder.interpolationMode;
        this.stitchThumbnails = builder.stitchThumbnails;
        this.format = builder.format;
        this.jpegQuality = builder.jpegQuality;
        this.returnEncoded = builder.returnEncoded;
        this.legacyCaching = builder.legacyCaching;
    }

    public Dimension2 getTargetDimension() {
        return targetDimension;
    }

    public ScalingStrategy getScalingStrategy() {
        return scalingStrategy;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public MediaValue getFrameExtractionThreshold() {
        return frameExtractionThreshold;
    }

    public FrameProcessor getCameraLut() {
        return cameraLut;
    }

    public FrameProcessor getCreativeLut() {
        return creativeLut;
    }

    public InterpolationMode getInterpolationMode() {
        return interpolationMode;
    }

    public boolean isStitchThumbnails() {
        return stitchThumbnails;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public double getJpegQuality() {
        return jpegQuality;
    }

    public boolean isReturnEncoded() {
        return returnEncoded;
    }

    public boolean isLegacyCaching() {
        return legacyCaching;
    }

    public static ExtractionConfigBuilder builder() {
        return new ExtractionConfigBuilder();
    }

    @Override
    public String toString() {
        return "ExtractionConfig{" +
                "targetDimension=" + targetDimension +
                ", scalingStrategy=" + scalingStrategy +
                ", numFrames=" + numFrames +
                ", frameExtractionThreshold=" + frameExtractionThreshold +
                ", cameraLut=" + cameraLut +
                ", creativeLut=" + creativeLut +
                ", interpolationMode=" + interpolationMode +
                ", stitchThumbnails=" + stitchThumbnails +
                ", format=" + format +
                ", jpegQuality=" + jpegQuality +
                ", returnEncoded=" + returnEncoded +
                ", legacyCaching=" + legacyCaching +
                '}';
    }
}
