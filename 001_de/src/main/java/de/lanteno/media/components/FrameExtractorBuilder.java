/*
 * Collects the settings for extracting video frames and turns them into a VideoFramePipeline.
 * Callers chain setters, each returning this builder, then call build(). build() checks that an
 * input is set and that the options fit together, then hands the builder itself to the pipeline's
 * constructor. The input is either an IoSource or a pipeline Source, never both. Defaults are
 * box-fit scaling that keeps aspect ratio, kept orientation, every frame (usingEvery and frameStep
 * 1), trilinear interpolation, cache on and accurate off.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.IoSource;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.pipeline.Source;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.lut.LutItem;

import javax.annotation.Nonnull;

public class FrameExtractorBuilder {

    Source source;
    IoSource content;
    /**
     * Width and height stay -1 until setSize is called, and nothing here checks the values passed
     * in.
     */
    int width = -1;
    int height = -1;
    VideoEncoder mode;
    PixelFormat format;
    ColorRange2 outputFormat;
    ScaleMode scaleMode = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
    Rotation orientationMode = Rotation.KEEP_ORIENTATION;
    TimeValue clipStart;
    TimeValue clipEnd;
    Predicate<MediaBuffer> filter;
    int usingEvery = 1;
    Iterable<TimeValue> timestampSource;
    int frameStep = 1;
    boolean accurate = false;
    boolean cacheEnabled = true;
    /**
     * This field, like orientationMode, preFilter, postFilter and done, has no getter here and is
     * reachable only through package access.
     */
    InterpolationMode interpolation = InterpolationMode.TRILINEAR;
    LutItem preFilter;
    LutItem postFilter;

    boolean done;


    public FrameExtractorBuilder() {
    }


    /**
     * Content and source exclude each other because setting one clears the other, so the last call
     * wins: setContent(c).setSource(s) leaves content null and source s.
     */
    public FrameExtractorBuilder setContent(IoSource content) {
        this.content = content;
        this.source = null;
        return this;
    }


    public FrameExtractorBuilder setSource(Source source) {
        this.source = source;
        this.content = null;
        return this;
    }


    public FrameExtractorBuilder setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }


    /**
     * Copies the resolution's width and height; a null resolution throws NullPointerException.
     */
    public FrameExtractorBuilder setSize(Resolution resolution) {
        return setSize(resolution.getWidth(), resolution.getHeight());
    }


    public FrameExtractorBuilder setMode(VideoEncoder mode) {
        this.mode = mode;
        return this;
    }


    public FrameExtractorBuilder setFrameStep(int frameStep) {
        this.frameStep = frameStep;
        return this;
    }


    public FrameExtractorBuilder setFormat(PixelFormat format) {
        this.format = format;
        return this;
    }


    public FrameExtractorBuilder setOutputFormat(ColorRange2 outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }


    public FrameExtractorBuilder setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        return this;
    }


    public FrameExtractorBuilder setOrientationMode(Rotation orientationMode) {
        this.orientationMode = orientationMode;
        return this;
    }


    /**
     * A set timestamp source rules out clip start, clip end and any usingEvery other than 1, which
     * build() enforces rather than this setter.
     */
    public FrameExtractorBuilder setTimestampSource(Iterable<TimeValue> timestampSource) {
        this.timestampSource = timestampSource;
        return this;
    }


    public FrameExtractorBuilder setClipStart(TimeValue clipStart) {
        this.clipStart = clipStart;
        return this;
    }


    public FrameExtractorBuilder setClipEnd(TimeValue clipEnd) {
        this.clipEnd = clipEnd;
        return this;
    }


    /**
     * Only values of 1 or more are accepted; 0 or a negative value throws IllegalArgumentException
     * and keeps the previous value. Any value other than 1 makes build fail if a timestamp source
     * is set.
     */
    public FrameExtractorBuilder setUsingEvery(int usingEvery) {
        Preconditions.checkArgument(usingEvery > 0, "negative values not allowed");
        this.usingEvery = usingEvery;
        return this;
    }


    public FrameExtractorBuilder setFilter(Predicate<MediaBuffer> filter) {
        this.filter = filter;
        return this;
    }


    public FrameExtractorBuilder setAccurate(boolean accurate) {
        this.accurate = accurate;
        return this;
    }


    public FrameExtractorBuilder setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }


    /**
     * Null is rejected with NullPointerException, so this setter never stores null; the default is
     * TRILINEAR.
     */
    public FrameExtractorBuilder setInterpolation(@Nonnull InterpolationMode interpolation) {
        Preconditions.checkNotNull(interpolation, "Interpolation mode cannot be set to null");
        this.interpolation = interpolation;
        return this;
    }


    public FrameExtractorBuilder setPreFilter(LutItem preFilter) {
        this.preFilter = preFilter;
        return this;
    }


    public FrameExtractorBuilder setPostFilter(LutItem postFilter) {
        this.postFilter = postFilter;
        return this;
    }


    public FrameExtractorBuilder setDone() {
        this.done = true;
        return this;
    }


    public Source getSource() {
        return source;
    }


    public IoSource getContent() {
        return content;
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }


    public VideoEncoder getMode() {
        return mode;
    }


    public PixelFormat getFormat() {
        return format;
    }


    public ColorRange2 getOutputFormat() {
        return outputFormat;
    }


    public ScaleMode getScaleMode() {
        return scaleMode;
    }


    public TimeValue getClipStart() {
        return clipStart;
    }


    public TimeValue getClipEnd() {
        return clipEnd;
    }


    public Predicate<MediaBuffer> getFilter() {
        return filter;
    }


    public int getUsingEvery() {
        return usingEvery;
    }


    public Iterable<TimeValue> getTimestampSource() {
        return timestampSource;
    }


    public int getFrameStep() {
        return frameStep;
    }


    public boolean isAccurate() {
        return accurate;
    }


    public boolean isCacheEnabled() {
        return cacheEnabled;
    }


    /**
     * Both checks throw IllegalStateException. The first needs content or source. The second
     * allows a timestamp source only with no clip start, no clip end and usingEvery 1, so
     * setTimestampSource(ts).setUsingEvery(2) fails here; frameStep is not checked. Each call
     * creates a new pipeline from this same builder.
     */
    public VideoFramePipeline build() {
        Preconditions.checkState(content != null || source != null, "Neither content nor source specified");
        Preconditions.checkState(timestampSource == null || (clipStart == null && clipEnd == null && usingEvery == 1), "timestampSource is currently not possible together with in/outpoint or usingEvery");
        return new VideoFramePipeline(this);
    }

}
