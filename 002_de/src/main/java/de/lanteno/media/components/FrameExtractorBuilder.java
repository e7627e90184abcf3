/*
 * Collects the settings for a FrameExtractor through chained setters and hands itself to the
 * FrameExtractor constructor in build(). Only one input is kept, a media item or a source element,
 * because each of those setters clears the other. build() checks the input and the combinations it
 * forbids. The extractor then reads the package-visible fields directly, and its timestamp
 * selector keeps a reference to this builder.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.IoSource;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.Encoder;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.pipeline.NoConfigElement;

public class FrameExtractorBuilder {

    NoConfigElement source;
    IoSource mediaItem;

    /**
     * -1 for either side means no size is requested, so a scaler is added only for a pixel format.
     */
    int width = -1;
    int height = -1;
    Encoder encoder;
    PixelFormat pixelFormat;
    ColorRange3 imageFormat;
    FitMode scalingStrategy = FitMode.BOXFIT_KEEP_ASPECT_RATIO;
    Timestamp2 inPoint;
    Timestamp2 outPoint;
    Predicate<MediaBuffer> framePredicate;
    /**
     * 1 passes every frame; the extractor adds the every-nth filter only for values above 1.
     */
    int usingEvery = 1;
    Iterable<Timestamp2> timestampSource;
    /**
     * Used as both qmin and qmax of the encoder.
     */
    int quality = 1;
    boolean useSourceStream = false;
    /**
     * When false, a target larger than the source on either side is replaced by the source size.
     */
    boolean allowUpscaling = true;

    public FrameExtractorBuilder() {
    }

    public FrameExtractorBuilder setMediaItem(IoSource item) {
        this.mediaItem = item;
        this.source = null;
        return this;
    }

    public FrameExtractorBuilder setSource(NoConfigElement elem) {
        this.source = elem;
        this.mediaItem = null;
        return this;
    }

    public FrameExtractorBuilder setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public FrameExtractorBuilder setDimensions(Resolution dim) {
        return setDimensions(dim.getWidth(), dim.getHeight());
    }

    public FrameExtractorBuilder setEncoder(Encoder encoder) {
        this.encoder = encoder;
        return this;
    }

    public FrameExtractorBuilder setQuality(int qmin) {
        this.quality = qmin;
        return this;
    }

    public FrameExtractorBuilder setPixelFormat(PixelFormat format) {
        this.pixelFormat = format;
        return this;
    }

    public FrameExtractorBuilder setImageFormat(ColorRange3 fmt) {
        this.imageFormat = fmt;
        return this;
    }

    public FrameExtractorBuilder setScalingStrategy(FitMode s) {
        this.scalingStrategy = s;
        return this;
    }

    public FrameExtractorBuilder setTimestampSource(Iterable<Timestamp2> timestampSource) {
        this.timestampSource = timestampSource;
        return this;
    }

    public FrameExtractorBuilder setInPoint(Timestamp2 inPoint) {
        this.inPoint = inPoint;
        return this;
    }

    public FrameExtractorBuilder setOutPoint(Timestamp2 outPoint) {
        this.outPoint = outPoint;
        return this;
    }

    public FrameExtractorBuilder setUsingEvery(int usingEvery) {
        // Zero is rejected as well as negatives: any value below 1 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(usingEvery > 0, "negative values not allowed");
        this.usingEvery = usingEvery;
        return this;
    }

    public FrameExtractorBuilder setFramePredicate(Predicate<MediaBuffer> framePredicate) {
        this.framePredicate = framePredicate;
        return this;
    }

    public FrameExtractorBuilder setUseSourceStream(boolean useSourceStream) {
        this.useSourceStream = useSourceStream;
        return this;
    }

    public FrameExtractorBuilder setAllowUpscaling(boolean allowUpscaling) {
        this.allowUpscaling = allowUpscaling;
        return this;
    }

    public FrameExtractor build() {
        Preconditions.checkState(mediaItem != null || source != null, "Neither content nor source specified");
        // The timestamp selector issues its own seeks, so setting an in or out point, or a
        // usingEvery other than 1, together with a timestamp list fails with
        // IllegalStateException.
        Preconditions.checkState(timestampSource == null || (inPoint == null && outPoint == null && usingEvery == 1), "timestampSource is currently not possible together with in/outpoint or usingEvery");
        return new FrameExtractor(this);
    }
}
