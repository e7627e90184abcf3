/*
 * Holds the outcome of analysing a set of media inputs: single source values such as resolution,
 * frame rate and codecs, minimum and maximum frame, display and duration bounds that default to
 * -1, and sets of every distinct value seen for properties like time bases, pixel formats and
 * colour settings. The package-private constructor takes an InputAnalysisResultsBuilder, whose
 * build() calls it, and copies each field once. There are no setters, yet each set and list here
 * is the builder's own object and the getters hand it out as is, so changes on either side show in
 * the result. Only codecToItem gets its own outer map.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the results of a media analysis or probe, such as
 * minimum and maximum dimensions and durations, the codecs found
 * and whether video or audio is contained.
 */
public class InputAnalysisResults {


    /**
     * Each reference-typed source value stays null when its builder setter was never called.
     */
    private final Timecode sourceTimecode;
    private final Resolution sourceResolution;
    private final FrameRate sourceFrameRate;
    private final Set<FrameRate> frameRates;
    private final Set<FrameRate> ntscFrameRates;
    private final Set<Integer> sampleRates;
    private final List<Pair<Integer, ChannelLayout>> sourceChannelLayouts;
    /**
     * Is -1 when setSourceSampleRate was never called, and is separate from the sampleRates set,
     * which only addSampleRate fills.
     */
    private final int sourceSampleRate;
    private final AspectRatio sourceDisplayAspectRatio;
    /**
     * Both are false unless set on the builder; nothing ties them to whether the codec or
     * stream-count sets hold entries.
     */
    private final boolean containsVideo;
    private final boolean containsAudio;
    private final VideoCodec sourceVideoCodec;
    private final StreamCodec sourceAudioCodec;
    /**
     * Each bound is -1 when its builder setter was never called, and values are stored as given,
     * so nothing here keeps minWidth at or below maxWidth.
     */
    private final int minWidth;
    private final int minHeight;
    private final int maxWidth;
    private final int maxHeight;
    /**
     * Display bounds follow the same -1 rule and are kept apart from the frame bounds above.
     */
    private final int minDisplayWidth;
    private final int minDisplayHeight;
    private final int maxDisplayWidth;
    private final int maxDisplayHeight;
    private final long minDuration;
    /**
     * Like minDuration, it is -1 when unset.
     */
    private final long maxDuration;
    /**
     * Each set starts empty in the builder and gains one entry per distinct value by equals and
     * hashCode, so ten inputs sharing one time base give a set of size one.
     */
    private final Set<FourCC> audioFourCCs;
    private final Set<FourCC> videoFourCCs;
    private final Set<TimeBase> audioTimeBases;
    private final Set<TimeBase> videoTimeBases;
    private final Set<SampleFormat> sampleFormats;
    private final Set<Integer> framesPerPacket;
    private final Set<Resolution> resolutions;
    private final Set<Resolution> displayResolutions;
    /**
     * Float equality applies here: 0.0f and -0.0f are two entries, while repeated NaN values
     * collapse to one.
     */
    private final Set<Float> rotationAngles;
    private final Set<PixelFormat> pixelFormats;
    private final Set<ScanType> scanTypes;
    private final Set<ColorPrimaries> colorPrimaries;
    private final Set<ColorSpace> transferCharacteristics;
    private final Set<ColorMatrix> colorMatrices;
    private final Set<ColorRange2> colorRanges;
    private final Set<CleanAperture> cleanApertures;
    private final Set<ScanOrder> fieldOrders;
    private final Set<Integer> audioStreamCounts;
    private final Set<Integer> videoStreamCounts;
    /**
     * Holds whole lists compared element by element, so two inputs with the same ordered channel
     * layouts count once, while the same pairs in another order count twice.
     */
    private final Set<List<Pair<Integer, ChannelLayout>>> channelLayoutLists;
    private final Set<VideoCodec> videoCodecs;
    private final Set<StreamCodec> audioCodecs;
    /**
     * Groups input files by codec; each inner set keeps the order in which the builder added its
     * files.
     */
    private final Map<Codec2, Set<RegularFile>> codecToItem;
    /**
     * Null unless setScanTypeMix was called; the builder does not compute it from scanTypes.
     */
    private final ScanTypeMix scanTypeMix;
    private final PixelFormat pixelFormat;
    /**
     * False unless setAllYUV(true) was called; it is not derived from pixelFormats.
     */
    private final boolean allYUV;


    /**
     * The builder must be non-null, because its fields are read directly without any check.
     */
    InputAnalysisResults(InputAnalysisResultsBuilder builder) {
        this.sourceTimecode = builder.sourceTimecode;
        this.sourceResolution = builder.sourceResolution;
        this.sourceFrameRate = builder.sourceFrameRate;
        this.frameRates = builder.frameRates;
        this.ntscFrameRates = builder.ntscFrameRates;
        this.sampleRates = builder.sampleRates;
        // Null when setSourceChannelLayouts was never called. The list is held by reference, not copied.
        this.sourceChannelLayouts = builder.sourceChannelLayouts;
        this.sourceSampleRate = builder.sourceSampleRate;
        this.sourceDisplayAspectRatio = builder.sourceDisplayAspectRatio;
        this.containsVideo = builder.containsVideo;
        this.containsAudio = builder.containsAudio;
        this.sourceVideoCodec = builder.sourceVideoCodec;
        this.sourceAudioCodec = builder.sourceAudioCodec;
        this.minWidth = builder.minWidth;
        this.minHeight = builder.minHeight;
        this.maxWidth = builder.maxWidth;
        this.maxHeight = builder.maxHeight;
        this.minDisplayWidth = builder.minDisplayWidth;
        this.minDisplayHeight = builder.minDisplayHeight;
        this.maxDisplayWidth = builder.maxDisplayWidth;
        this.maxDisplayHeight = builder.maxDisplayHeight;
        this.minDuration = builder.minDuration;
        this.maxDuration = builder.maxDuration;
        // The outer map is copied, so a later addCodecItem for a new codec does not show here, but
        // the HashMap drops the codec order the builder's LinkedHashMap kept, and the inner sets
        // stay shared, so adding a file for a known codec afterwards changes this result too.
        this.codecToItem = new HashMap<>(builder.codecToItem);
        this.scanTypeMix = builder.scanTypeMix;
        this.pixelFormat = builder.pixelFormat;
        this.allYUV = builder.allYUV;
        // From here on the sets are taken by reference, so a builder reused after build() adds
        // into these same sets.
        this.audioFourCCs = builder.audioFourCCs;
        this.videoFourCCs = builder.videoFourCCs;
        this.audioTimeBases = builder.audioTimeBases;
        this.videoTimeBases = builder.videoTimeBases;
        this.sampleFormats = builder.sampleFormats;
        this.framesPerPacket = builder.framesPerPacket;
        this.resolutions = builder.resolutions;
        this.displayResolutions = builder.displayResolutions;
        this.rotationAngles = builder.rotationAngles;
        this.pixelFormats = builder.pixelFormats;
        this.scanTypes = builder.scanTypes;
        this.colorPrimaries = builder.colorPrimaries;
        this.transferCharacteristics = builder.transferCharacteristics;
        this.colorMatrices = builder.colorMatrices;
        this.colorRanges = builder.colorRanges;
        this.cleanApertures = builder.cleanApertures;
        this.fieldOrders = builder.fieldOrders;
        this.audioStreamCounts = builder.audioStreamCounts;
        this.videoStreamCounts = builder.videoStreamCounts;
        this.channelLayoutLists = builder.channelLayoutLists;
        this.videoCodecs = builder.videoCodecs;
        this.audioCodecs = builder.audioCodecs;
    }

    public Timecode getSourceTimecode() {
        return sourceTimecode;
    }

    public Resolution getSourceResolution() {
        return sourceResolution;
    }

    public FrameRate getSourceFrameRate() {
        return sourceFrameRate;
    }

    /**
     * Holds each FrameRate exactly as it was passed to addFrameRate.
     */
    public Set<FrameRate> getFrameRates() {
        return frameRates;
    }

    /**
     * Holds the toNtsc() form of each addFrameRate value. It can have fewer entries than
     * getFrameRates when two values normalize alike.
     */
    public Set<FrameRate> getNtscFrameRates() {
        return ntscFrameRates;
    }

    public Set<Integer> getSampleRates() {
        return sampleRates;
    }

    public List<Pair<Integer, ChannelLayout>> getSourceChannelLayouts() {
        return sourceChannelLayouts;
    }

    public int getSourceSampleRate() {
        return sourceSampleRate;
    }

    public AspectRatio getSourceDisplayAspectRatio() {
        return sourceDisplayAspectRatio;
    }

    public boolean containsVideo() {
        return containsVideo;
    }

    public boolean containsAudio() {
        return containsAudio;
    }

    /**
     * The codec named for the source, kept apart from videoCodecs, which gathers every video codec
     * added.
     */
    public VideoCodec getSourceVideoCodec() {
        return sourceVideoCodec;
    }

    public StreamCodec getSourceAudioCodec() {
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

    /**
     * In milliseconds (the shortest input's duration); -1 means unset.
     */
    public long getMinDuration() {
        return minDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Returns the map copied in the constructor itself, not a further copy, so a caller's changes
     * to it or to its inner sets stay in this object.
     */
    public Map<Codec2, Set<RegularFile>> getCodecToItem() {
        return codecToItem;
    }

    public ScanTypeMix getScanTypeMix() {
        return scanTypeMix;
    }

    /**
     * The one pixel format given to setPixelFormat; it need not appear in getPixelFormats.
     */
    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public boolean isAllYUV() {
        return allYUV;
    }

    /**
     * Like every set getter below, this returns the live set, not a copy.
     */
    public Set<FourCC> getAudioFourCCs() {
        return audioFourCCs;
    }

    public Set<FourCC> getVideoFourCCs() {
        return videoFourCCs;
    }

    public Set<TimeBase> getAudioTimeBases() {
        return audioTimeBases;
    }

    public Set<TimeBase> getVideoTimeBases() {
        return videoTimeBases;
    }

    public Set<SampleFormat> getSampleFormats() {
        return sampleFormats;
    }

    public Set<Integer> getFramesPerPacket() {
        return framesPerPacket;
    }

    public Set<Resolution> getResolutions() {
        return resolutions;
    }

    public Set<Resolution> getDisplayResolutions() {
        return displayResolutions;
    }

    public Set<Float> getRotationAngles() {
        return rotationAngles;
    }

    public Set<PixelFormat> getPixelFormats() {
        return pixelFormats;
    }

    public Set<ScanType> getScanTypes() {
        return scanTypes;
    }

    public Set<ColorPrimaries> getColorPrimaries() {
        return colorPrimaries;
    }

    public Set<ColorSpace> getTransferCharacteristics() {
        return transferCharacteristics;
    }

    public Set<ColorMatrix> getColorMatrices() {
        return colorMatrices;
    }

    public Set<ColorRange2> getColorRanges() {
        return colorRanges;
    }

    public Set<CleanAperture> getCleanApertures() {
        return cleanApertures;
    }

    public Set<ScanOrder> getFieldOrders() {
        return fieldOrders;
    }

    public Set<Integer> getAudioStreamCounts() {
        return audioStreamCounts;
    }

    public Set<Integer> getVideoStreamCounts() {
        return videoStreamCounts;
    }

    /**
     * Each inner list is the one passed to addChannelLayoutList; changing it after adding alters
     * its hash code and can hide it from contains lookups.
     */
    public Set<List<Pair<Integer, ChannelLayout>>> getChannelLayoutLists() {
        return channelLayoutLists;
    }

    public Set<VideoCodec> getVideoCodecs() {
        return videoCodecs;
    }

    public Set<StreamCodec> getAudioCodecs() {
        return audioCodecs;
    }

    @Override
    public String toString() {
        // Lists the scalar fields, codecToItem, scanTypeMix, pixelFormat and allYUV only.
        // sourceTimecode, sourceChannelLayouts and the sets are left out, so two results can print alike
        // while holding different sets.
        return "InputAnalysisResults [sourceResolution=" + sourceResolution + ", sourceFrameRate="
                + sourceFrameRate + ", sourceSampleRate=" + sourceSampleRate + ", sourceDisplayAspectRatio="
                + sourceDisplayAspectRatio + ", containsVideo=" + containsVideo + ", containsAudio="
                + containsAudio + ", sourceVideoCodec=" + sourceVideoCodec + ", sourceAudioCodec="
                + sourceAudioCodec + ", minWidth=" + minWidth + ", minHeight=" + minHeight + ", maxWidth="
                + maxWidth + ", maxHeight=" + maxHeight + ", minDisplayWidth=" + minDisplayWidth
                + ", minDisplayHeight=" + minDisplayHeight + ", maxDisplayWidth=" + maxDisplayWidth
                + ", maxDisplayHeight=" + maxDisplayHeight + ", minDuration=" + minDuration + ", maxDuration="
                + maxDuration + ", codecToItem=" + codecToItem + ", scanTypeMix=" + scanTypeMix
                + ", pixelFormat=" + pixelFormat + ", allYUV=" + allYUV + "]";
    }

}
