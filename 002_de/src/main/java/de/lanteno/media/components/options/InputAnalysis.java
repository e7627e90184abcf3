/*
 * Holds the results of an input analysis: source resolution, frame rate, sample rate and display
 * aspect ratio, codecs, track data, width, height and duration bounds, and a map from codec to
 * files. The package-private constructor copies every value from a ConfigBuilder in one pass. The
 * class offers only getters and toString, so its values can be set only through that builder.
 */
package de.lanteno.media.components.options;

import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.base.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains results of an Input Analysis job.
 *
 */
public class InputAnalysis {

    /**
     * All fields are final and assigned once in the constructor; the collection fields other than
     * codecToItem refer to the builder's own objects.
     */
    private final Resolution sourceResolution;
    private final FrameRate sourceFrameRate;
    private final Set<FrameRate> allowedFrameRates;
    private final Set<FrameRate> targetFrameRates;
    private final Set<Integer> trackIndices;
    private final List<Pair<Integer, ChannelLayout>> trackEntries;
    private final int sourceSampleRate;
    private final AspectRatio sourceDisplayAspectRatio;
    private final boolean containsVideo;
    private final boolean containsAudio;
    private final VideoCodec sourceVideoCodec;
    private final AudioCodec sourceAudioCodec;
    private final int minWidth;
    private final int minHeight;
    private final int maxWidth;
    private final int maxHeight;
    private final int minDisplayWidth;
    private final int minDisplayHeight;
    private final int maxDisplayWidth;
    private final int maxDisplayHeight;
    private final long minDuration;
    private final long maxDuration;
    private final Map<Codec, Set<RegularFile>> codecToItem;
    private final InterlacingMode scanTypeMix;

    // CHECKSTYLE:OFF
    InputAnalysis(ConfigBuilder builder) {
        // Each field is read from the builder field on the right, and the names on the two sides
        // differ, for example minWidth from width and maxWidth from bitDepth. A change on either
        // side must keep this pairing.
        sourceResolution = builder.output;
        sourceFrameRate = builder.videoStream;
        allowedFrameRates = builder.streams;
        targetFrameRates = builder.streamIds;
        // The sets and the list are stored as the builder's own instances, so later changes to
        // those collections through the builder show through the getters.
        trackIndices = builder.trackIds;
        trackEntries = builder.ranges;
        sourceSampleRate = builder.threads;
        sourceDisplayAspectRatio = builder.codecSettings;
        containsVideo = builder.interlaced;
        containsAudio = builder.progressive;
        sourceVideoCodec = builder.encoder;
        sourceAudioCodec = builder.container;
        minWidth = builder.width;
        maxWidth = builder.bitDepth;
        minHeight = builder.height;
        maxHeight = builder.gop;
        minDisplayWidth = builder.quality;
        maxDisplayWidth = builder.qMax;
        minDisplayHeight = builder.qMin;
        maxDisplayHeight = builder.threadCount;
        minDuration = builder.bitrateLimit;
        maxDuration = builder.maxBitrate;
        // The map is copied into a new HashMap, so adding or removing keys in the builder
        // afterwards does not affect this object. The Set values inside it are still shared with
        // the builder.
        codecToItem = new HashMap<>(builder.streamsByLayer);
        scanTypeMix = builder.interlacingMode;
    }
    // CHECKSTYLE:ON

    public Resolution getSourceResolution() {
        return sourceResolution;
    }

    public FrameRate getSourceFrameRate() {
        return sourceFrameRate;
    }

    /**
     * Returns the stored set itself rather than a copy, so a caller can change this analysis
     * through it.
     */
    public Set<FrameRate> getAllowedFrameRates() {
        return allowedFrameRates;
    }

    public Set<FrameRate> getTargetFrameRates() {
        return targetFrameRates;
    }

    public Set<Integer> getTrackIndices() {
        return trackIndices;
    }

    public List<Pair<Integer, ChannelLayout>> getTrackEntries() {
        return trackEntries;
    }

    public int getSourceSampleRate() {
        return sourceSampleRate;
    }

    public AspectRatio getSourceDisplayAspectRatio() {
        return sourceDisplayAspectRatio;
    }

    public boolean isContainsVideo() {
        return containsVideo;
    }

    public boolean isContainsAudio() {
        return containsAudio;
    }

    public VideoCodec getSourceVideoCodec() {
        return sourceVideoCodec;
    }

    public AudioCodec getSourceAudioCodec() {
        return sourceAudioCodec;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMinDisplayWidth() {
        return minDisplayWidth;
    }

    public int getMinDisplayHeight() {
        return minDisplayHeight;
    }

    public int getMaxDisplayWidth() {
        return maxDisplayWidth;
    }

    public int getMaxDisplayHeight() {
        return maxDisplayHeight;
    }

    public long getMinDuration() {
        return minDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Returns the internal HashMap directly; changes made by a caller change this object's map.
     */
    public Map<Codec, Set<RegularFile>> getCodecToItem() {
        return codecToItem;
    }

    public InterlacingMode getScanTypeMix() {
        return scanTypeMix;
    }

    /**
     * Lists the scalar fields and the codec map; the four frame-rate and track collections are
     * left out of the text.
     */
    @Override
    @SuppressWarnings("nls")
    public String toString() {
        return "InputAnalysisResults [sourceResolution=" + sourceResolution + ", sourceFrameRate=" + sourceFrameRate
                + ", sourceSampleRate=" + sourceSampleRate + ", sourceDisplayAspectRatio=" + sourceDisplayAspectRatio
                + ", containsVideo=" + containsVideo + ", containsAudio=" + containsAudio + ", sourceVideoCodec="
                + sourceVideoCodec + ", sourceAudioCodec=" + sourceAudioCodec + ", minWidth=" + minWidth
                + ", minHeight=" + minHeight + ", maxWidth=" + maxWidth + ", maxHeight=" + maxHeight
                + ", minDisplayWidth=" + minDisplayWidth + ", minDisplayHeight=" + minDisplayHeight
                + ", maxDisplayWidth=" + maxDisplayWidth + ", maxDisplayHeight=" + maxDisplayHeight + ", minDuration="
                + minDuration + ", maxDuration=" + maxDuration + ", codecToItem=" + codecToItem + ", scanTypeMix="
                + scanTypeMix + "]";
    }

}
