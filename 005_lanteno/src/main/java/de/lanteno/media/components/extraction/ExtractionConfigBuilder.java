/*
 * Collects extraction settings with defaults and fluent setters that each return this, then
 * snapshots them into an ExtractionConfig on build. applyConfig loads all twelve settings from an
 * existing config, so a variant can be derived by overriding a few of them. The builder stays
 * usable after build, and each build yields a separate config.
 */
package de.lanteno.media.components.extraction;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.threshold.MediaValue;
import de.lanteno.media.components.lut.FrameProcessor;

public class ExtractionConfigBuilder {

    /**
     * The default request is 240 by 135 with BOXFIT_ZOOM: the target is zoomed to the stream's
     * aspect ratio, then FilterSetup.applyZoomCrop cuts the centre back to 240 by 135.
     */
    Dimension2 targetDimension = Dimension2.of(240, 135);
    ScalingStrategy scalingStrategy = ScalingStrategy.BOXFIT_ZOOM;
    int numFrames = 50;
    MediaValue frameExtractionThreshold = MediaValue.DEFAULT;
    /**
     * Null unless set; setCameraLut and setCreativeLut store whatever they are given, including
     * null.
     */
    FrameProcessor cameraLut = null;
    FrameProcessor creativeLut = null;
    InterpolationMode interpolationMode = InterpolationMode.TRILINEAR;
    boolean stitchThumbnails = false;
    ImageFormat format = ImageFormat.JPEG;
    double jpegQuality = 0.7;
    boolean returnEncoded = true;
    boolean legacyCaching = true;

    /**
     * Package-private; outside callers obtain a builder through ExtractionConfig.builder().
     */
    ExtractionConfigBuilder() {
    }

    /**
     * Width and height are wrapped with Dimension2.of; no range check happens here.
     */
    public ExtractionConfigBuilder setTargetDimension(int width, int height) {
        this.targetDimension = Dimension2.of(width, height);
        return this;
    }

    public ExtractionConfigBuilder setScalingStrategy(ScalingStrategy scalingStrategy) {
        this.scalingStrategy = scalingStrategy;
        return this;
    }

    public ExtractionConfigBuilder setNumFrames(int numFrames) {
        this.numFrames = numFrames;
        return this;
    }

    public ExtractionConfigBuilder setFrameExtractionThreshold(MediaValue frameExtractionThreshold) {
        this.frameExtractionThreshold = frameExtractionThreshold;
        return this;
    }

    public ExtractionConfigBuilder setCameraLut(FrameProcessor cameraLut) {
        this.cameraLut = cameraLut;
        return this;
    }

    public ExtractionConfigBuilder setCreativeLut(FrameProcessor creativeLut) {
        this.creativeLut = creativeLut;
        return this;
    }

    public ExtractionConfigBuilder setInterpolationMode(InterpolationMode interpolationMode) {
        this.interpolationMode = interpolationMode;
        return this;
    }

    public ExtractionConfigBuilder setStitchThumbnails(boolean stitchThumbnails) {
        this.stitchThumbnails = stitchThumbnails;
        return this;
    }

    public ExtractionConfigBuilder setFormat(ImageFormat format) {
        this.format = format;
        return this;
    }

    public ExtractionConfigBuilder setJpegQuality(double jpegQuality) {
        this.jpegQuality = jpegQuality;
        return this;
    }

    public ExtractionConfigBuilder setReturnEncoded(boolean returnEncoded) {
        this.returnEncoded = returnEncoded;
        return this;
    }

    public ExtractionConfigBuilder setLegacyCaching(boolean legacyCaching) {
        this.legacyCaching = legacyCaching;
        return this;
    }

    /**
     * Overwrites every field, so it must come before any setters whose values should win: setters
     * called earlier are lost.
     */
    public ExtractionConfigBuilder applyConfig(ExtractionConfig config) {
        this.targetDimension = config.targetDimension;
        this.scalingStrategy = config.scalingStrategy;
        this.numFrames = config.numFrames;
        this.frameExtractionThreshold = config.frameExtractionThreshold;
        this.cameraLut = config.cameraLut;
        this.creativeLut = config.creativeLut;
        this.interpolationMode = config.interpolationMode;
        this.stitchThumbnails = config.stitchThumbnails;
        this.format = config.format;
        this.jpegQuality = config.jpegQuality;
        this.returnEncoded = config.returnEncoded;
        this.legacyCaching = config.legacyCaching;
        return this;
    }

    /**
     * Each call takes a fresh snapshot of the current fields.
     */
    public ExtractionConfig build() {
        return new ExtractionConfig(this);
    }
}
