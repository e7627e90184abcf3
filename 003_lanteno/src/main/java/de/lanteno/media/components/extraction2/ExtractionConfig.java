/*
 * Holds the settings for one frame extraction: output size and scaling, frame count and threshold,
 * optional camera and creative LUTs, interpolation, stitching, image format and quality, and two
 * flags. Instances come only from Builder, whose fields start at the defaults shown there and are
 * copied into the final fields when build runs. Setter calls made after a build therefore do not
 * reach a config already built. StreamSelector and FilterChain2 read the target size and scaling
 * strategy when sizing, choosing streams and cropping frames.
 */
package de.lanteno.media.components.extraction2;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.lut.LutItem;

public class ExtractionConfig {

    /**
     * Requested output size before orientation. For a stream rotated 90 or 270 degrees,
     * StreamSelector swaps width and height, so the default 240x135 becomes 135x240.
     */
    private final Dimension2 targetDimension;
    /**
     * EXACT uses the rotated target as is. BOXFIT_KEEP_ASPECT_RATIO shrinks it to the source
     * aspect ratio but falls back to the source size when the fit would exceed it. BOXFIT_ZOOM
     * grows it to the source ratio, and only in that mode does addLetterbox crop the centred
     * excess back to the target. Any other mode makes scaleToFit throw
     * UnsupportedOperationException.
     */
    private final ScaleMode scalingStrategy;
    private final int numFrames;
    private final RationalTime frameExtractionThreshold;
    /**
     * Both LUT fields default to null in the builder, so no LUT is set unless a setter or copyFrom
     * supplies one.
     */
    private final LutItem cameraLut;
    private final LutItem creativeLut;
    private final InterpolationMode interpolationMode;
    private final boolean stitchThumbnails;
    private final ImageFormat format;
    /**
     * Stored exactly as given; nothing here checks its range.
     */
    private final double jpegQuality;
    private final boolean returnEncoded;
    private final boolean legacyCaching;

    /**
     * Reads the builder's fields at this moment. Object references such as the LUTs and the
     * dimension are shared with the builder, not copied.
     */
    private ExtractionConfig(
            Builder builder
    ) {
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

    public ScaleMode getScalingStrategy() {
        return scalingStrategy;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public RationalTime getFrameExtractionThreshold() {
        return frameExtractionThreshold;
    }

    public LutItem getCameraLut() {
        return cameraLut;
    }

    public LutItem getCreativeLut() {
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

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Width 240 and height 135, swapped for rotated streams as described on the field.
         */
        private Dimension2 targetDimension = Dimension2.of(240, 135);
        private ScaleMode scalingStrategy = ScaleMode.BOXFIT_ZOOM;
        private int numFrames = 50;
        private RationalTime frameExtractionThreshold = RationalTime.ZERO;
        private LutItem cameraLut;
        private LutItem creativeLut;
        private InterpolationMode interpolationMode = InterpolationMode.TRILINEAR;
        private boolean stitchThumbnails;
        private ImageFormat format = ImageFormat.JPEG;
        private double jpegQuality = 0.7;
        private boolean returnEncoded = true;
        private boolean legacyCaching = true;

        /**
         * Private, so builders are obtained through builder().
         */
        private Builder() {
        }

        /**
         * Replaces the whole dimension with a new Dimension2; there is no setter that takes a
         * Dimension2 directly.
         */
        public Builder setTargetDimension(int width, int height) {
            this.targetDimension = Dimension2.of(width, height);
            return this;
        }

        public Builder setScalingStrategy(ScaleMode scalingStrategy) {
            this.scalingStrategy = scalingStrategy;
            return this;
        }

        public Builder setNumFrames(int numFrames) {
            this.numFrames = numFrames;
            return this;
        }

        public Builder setFrameExtractionThreshold(RationalTime frameExtractionThreshold) {
            this.frameExtractionThreshold = frameExtractionThreshold;
            return this;
        }

        public Builder setCameraLut(LutItem cameraLut) {
            this.cameraLut = cameraLut;
            return this;
        }

        public Builder setCreativeLut(LutItem creativeLut) {
            this.creativeLut = creativeLut;
            return this;
        }

        public Builder setInterpolationMode(InterpolationMode interpolationMode) {
            this.interpolationMode = interpolationMode;
            return this;
        }

        public Builder setStitchThumbnails(boolean stitchThumbnails) {
            this.stitchThumbnails = stitchThumbnails;
            return this;
        }

        public Builder setFormat(ImageFormat format) {
            this.format = format;
            return this;
        }

        public Builder setJpegQuality(double jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        public Builder setReturnEncoded(boolean returnEncoded) {
            this.returnEncoded = returnEncoded;
            return this;
        }

        public Builder setLegacyCaching(boolean legacyCaching) {
            this.legacyCaching = legacyCaching;
            return this;
        }

        /**
         * Overwrites every field from other, LUTs included. The LutItem, Dimension2 and RationalTime
         * objects are shared, not copied. Later setters can then change single values.
         */
        public Builder copyFrom(ExtractionConfig other) {
            this.targetDimension = other.targetDimension;
            this.scalingStrategy = other.scalingStrategy;
            this.numFrames = other.numFrames;
            this.frameExtractionThreshold = other.frameExtractionThreshold;
            this.cameraLut = other.cameraLut;
            this.creativeLut = other.creativeLut;
            this.interpolationMode = other.interpolationMode;
            this.stitchThumbnails = other.stitchThumbnails;
            this.format = other.format;
            this.jpegQuality = other.jpegQuality;
            this.returnEncoded = other.returnEncoded;
            this.legacyCaching = other.legacyCaching;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current state, so one builder can be
         * reused for several configs.
         */
        public ExtractionConfig build() {
            return new ExtractionConfig(this);
        }
    }

    /**
     * String concatenation prints an unset LUT as the text null.
     */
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
