package de.lanteno.media.components.transcode;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable, package-private accumulator for InputAnalysisResults. Setters and add methods return
 * this for chaining. Nothing is synchronized, so concurrent calls need outside locking.
 */
class InputAnalysisResultsBuilder {


    de.lanteno.media.av.time.Timecode sourceTimecode;
    de.lanteno.media.av.Resolution sourceResolution;
    de.lanteno.media.av.FrameRate sourceFrameRate;
    /**
     * All collection fields start empty. Add methods only insert and never remove, so a value
     * equal to one already present is dropped.
     */
    Set<de.lanteno.media.av.FrameRate> frameRates = new HashSet<>();
    Set<de.lanteno.media.av.FrameRate> ntscFrameRates = new HashSet<>();
    Set<Integer> sampleRates = new HashSet<>();
    /**
     * Stays null until setSourceChannelLayouts is called; there is no empty-list default.
     */
    List<de.lanteno.base.Pair<Integer, ChannelLayout>> sourceChannelLayouts = null;
    /**
     * -1 marks "not set". The setter accepts any int, including 0 or negatives.
     */
    int sourceSampleRate = -1;
    AspectRatio sourceDisplayAspectRatio;
    boolean containsVideo;
    boolean containsAudio;
    de.lanteno.media.av.VideoCodec sourceVideoCodec;
    StreamCodec sourceAudioCodec;
    /**
     * All eight dimension fields and both durations use -1 for "not set". Setters store values as
     * given, without comparing minimum and maximum.
     */
    int minWidth = -1;
    int minHeight = -1;
    int maxWidth = -1;
    int maxHeight = -1;
    int minDisplayWidth = -1;
    int minDisplayHeight = -1;
    int maxDisplayWidth = -1;
    int maxDisplayHeight = -1;
    long minDuration = -1;
    long maxDuration = -1;
    Set<de.lanteno.media.av.FourCC> audioFourCCs = new HashSet<>();
    Set<de.lanteno.media.av.FourCC> videoFourCCs = new HashSet<>();
    Set<de.lanteno.media.av.time.TimeBase> audioTimeBases = new HashSet<>();
    Set<de.lanteno.media.av.time.TimeBase> videoTimeBases = new HashSet<>();
    Set<SampleFormat> sampleFormats = new HashSet<>();
    Set<Integer> framesPerPacket = new HashSet<>();
    Set<de.lanteno.media.av.Resolution> resolutions = new HashSet<>();
    Set<de.lanteno.media.av.Resolution> displayResolutions = new HashSet<>();
    Set<Float> rotationAngles = new HashSet<>();
    Set<PixelFormat> pixelFormats = new HashSet<>();
    Set<ScanType> scanTypes = new HashSet<>();
    Set<de.lanteno.media.av.ColorPrimaries> colorPrimaries = new HashSet<>();
    Set<de.lanteno.media.av.ColorSpace> transferCharacteristics = new HashSet<>();
    Set<de.lanteno.media.av.ColorMatrix> colorMatrices = new HashSet<>();
    Set<de.lanteno.media.av.ColorRange2> colorRanges = new HashSet<>();
    Set<de.lanteno.media.av.CleanAperture> cleanApertures = new HashSet<>();
    Set<de.lanteno.media.av.ScanOrder> fieldOrders = new HashSet<>();
    Set<Integer> audioStreamCounts = new HashSet<>();
    Set<Integer> videoStreamCounts = new HashSet<>();
    Set<List<de.lanteno.base.Pair<Integer, ChannelLayout>>> channelLayoutLists = new HashSet<>();
    Set<de.lanteno.media.av.VideoCodec> videoCodecs = new HashSet<>();
    Set<de.lanteno.media.av.StreamCodec> audioCodecs = new HashSet<>();


    /**
     * LinkedHashMap keeps codecs in the order of their first addCodecItem call.
     * InputAnalysisResults copies it into a HashMap, which does not keep that order.
     */
    Map<de.lanteno.media.av.Codec2, Set<de.lanteno.content.RegularFile>> codecToItem = new LinkedHashMap<>();
    ScanTypeMix scanTypeMix;
    PixelFormat pixelFormat;
    boolean allYUV;

    /**
     * @return the sourceTimecode
     */
    de.lanteno.media.av.time.Timecode getSourceTimecode() {
        return sourceTimecode;
    }

    /**
     * @param sourceTimecode
     *            the sourceTimecode to set
     */
    InputAnalysisResultsBuilder setSourceTimecode(de.lanteno.media.av.time.Timecode sourceTimecode) {
        // Stored as given; null leaves the results without a source timecode.
        this.sourceTimecode = sourceTimecode;
        return this;
    }


    /**
     * @return the sourceResolution
     */
    de.lanteno.media.av.Resolution getSourceResolution() {
        return sourceResolution;
    }

    /**
     * @param sourceResolution
     *            the sourceResolution to set
     */
    InputAnalysisResultsBuilder setSourceResolution(de.lanteno.media.av.Resolution sourceResolution) {
        this.sourceResolution = sourceResolution;
        return this;
    }

    /**
     * @return the sourceFrameRate
     */
    de.lanteno.media.av.FrameRate getSourceFrameRate() {
        return sourceFrameRate;
    }

    /**
     * @param sourceFrameRate
     *            the sourceFrameRate to set
     */
    InputAnalysisResultsBuilder setSourceFrameRate(de.lanteno.media.av.FrameRate sourceFrameRate) {
        this.sourceFrameRate = sourceFrameRate;
        return this;
    }

    /**
     * @return the frameRates
     */
    Set<de.lanteno.media.av.FrameRate> getFrameRates() {
        return frameRates;
    }

    /**
     * @return the ntscFrameRates
     */
    Set<de.lanteno.media.av.FrameRate> getNtscFrameRates() {
        return ntscFrameRates;
    }

    /**
     * @param frameRate
     *            the frame rate to add
     */
    InputAnalysisResultsBuilder addFrameRate(de.lanteno.media.av.FrameRate frameRate) {
        // The raw value goes to frameRates and its toNtsc() form to ntscFrameRates. Values
        // that normalize to the same result count once in the second set.
        this.frameRates.add(frameRate);
        // A null argument reaches this line after it was already added to frameRates, and
        // toNtsc() then throws NullPointerException.
        this.ntscFrameRates.add(frameRate.toNtsc());
        return this;
    }

    /**
     * @return the sampleRates
     */
    Set<Integer> getSampleRates() {
        return sampleRates;
    }


    /**
     * @param sampleRate
     *            the sampleRate to add
     */
    InputAnalysisResultsBuilder addSampleRate(int sampleRate) {
        // Autoboxed to Integer; a sample rate already present is ignored.
        this.sampleRates.add(sampleRate);
        return this;
    }


    /**
     * @return the sourceChannelLayouts
     */
    List<de.lanteno.base.Pair<Integer, ChannelLayout>> getSourceChannelLayouts() {
        return sourceChannelLayouts;
    }


    /**
     * @param sourceChannelLayouts the sourceChannelLayouts to set
     */
    InputAnalysisResultsBuilder setSourceChannelLayouts(List<de.lanteno.base.Pair<Integer, ChannelLayout>> sourceChannelLayouts) {
        // Keeps the caller's list by reference, so later changes to that list show in the built
        // results.
        this.sourceChannelLayouts = sourceChannelLayouts;
        return this;
    }


    /**
     * @return the sourceSampleRate
     */
    int getSourceSampleRate() {
        return sourceSampleRate;
    }

    /**
     * @param sourceSampleRate
     *            the sourceSampleRate to set
     */
    InputAnalysisResultsBuilder setSourceSampleRate(int sourceSampleRate) {
        // No range check is made. Readers of the results treat -1 as unset.
        this.sourceSampleRate = sourceSampleRate;
        return this;
    }

    /**
     * @return the sourceDisplayAspectRatio
     */
    AspectRatio getSourceDisplayAspectRatio() {
        return sourceDisplayAspectRatio;
    }

    /**
     * @param sourceDisplayAspectRatio
     *            the sourceDisplayAspectRatio to set
     */
    InputAnalysisResultsBuilder setSourceDisplayAspectRatio(de.lanteno.media.av.AspectRatio sourceDisplayAspectRatio) {
        this.sourceDisplayAspectRatio = sourceDisplayAspectRatio;
        return this;
    }

    /**
     * @return the containsVideo
     */
    boolean containsVideo() {
        return containsVideo;
    }

    /**
     * @param containsVideo
     *            the containsVideo to set
     */
    InputAnalysisResultsBuilder setContainsVideo(boolean containsVideo) {
        // Set independently of resolutions and the other sets; the builder does not infer it.
        this.containsVideo = containsVideo;
        return this;
    }

    /**
     * @return the containsAudio
     */
    boolean containsAudio() {
        return containsAudio;
    }

    /**
     * @param containsAudio
     *            the containsAudio to set
     */
    InputAnalysisResultsBuilder setContainsAudio(boolean containsAudio) {
        this.containsAudio = containsAudio;
        return this;
    }

    /**
     * @return the sourceVideoCodec
     */
    de.lanteno.media.av.VideoCodec getSourceVideoCodec() {
        return sourceVideoCodec;
    }

    /**
     * @param sourceVideoCodec
     *            the sourceVideoCodec to set
     */
    InputAnalysisResultsBuilder setSourceVideoCodec(de.lanteno.media.av.VideoCodec sourceVideoCodec) {
        this.sourceVideoCodec = sourceVideoCodec;
        return this;
    }

    /**
     * @return the sourceAudioCodec
     */
    StreamCodec getSourceAudioCodec() {
        return sourceAudioCodec;
    }

    /**
     * @param sourceAudioCodec
     *            the sourceAudioCodec to set
     */
    InputAnalysisResultsBuilder setSourceAudioCodec(StreamCodec sourceAudioCodec) {
        this.sourceAudioCodec = sourceAudioCodec;
        return this;
    }

    /**
     * @return the minWidth
     */
    int getMinWidth() {
        return minWidth;
    }

    /**
     * @param minWidth
     *            the minWidth to set
     */
    InputAnalysisResultsBuilder setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    /**
     * @return the minHeight
     */
    int getMinHeight() {
        return minHeight;
    }

    /**
     * @param minHeight
     *            the minHeight to set
     */
    InputAnalysisResultsBuilder setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    /**
     * @return the maxWidth
     */
    int getMaxWidth() {
        return maxWidth;
    }

    /**
     * @param maxWidth
     *            the maxWidth to set
     */
    InputAnalysisResultsBuilder setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * @return the maxHeight
     */
    int getMaxHeight() {
        return maxHeight;
    }

    /**
     * @param maxHeight
     *            the maxHeight to set
     */
    InputAnalysisResultsBuilder setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    /**
     * @return the minDisplayWidth
     */
    int getMinDisplayWidth() {
        return minDisplayWidth;
    }

    /**
     * @param minDisplayWidth
     *            the minDisplayWidth to set
     */
    InputAnalysisResultsBuilder setMinDisplayWidth(int minDisplayWidth) {
        this.minDisplayWidth = minDisplayWidth;
        return this;
    }

    /**
     * @return the minDisplayHeight
     */
    int getMinDisplayHeight() {
        return minDisplayHeight;
    }

    /**
     * @param minDisplayHeight
     *            the minDisplayHeight to set
     */
    InputAnalysisResultsBuilder setMinDisplayHeight(int minDisplayHeight) {
        this.minDisplayHeight = minDisplayHeight;
        return this;
    }

    /**
     * @return the maxDisplayWidth
     */
    int getMaxDisplayWidth() {
        return maxDisplayWidth;
    }

    /**
     * @param maxDisplayWidth
     *            the maxDisplayWidth to set
     */
    InputAnalysisResultsBuilder setMaxDisplayWidth(int maxDisplayWidth) {
        this.maxDisplayWidth = maxDisplayWidth;
        return this;
    }

    /**
     * @return the maxDisplayHeight
     */
    int getMaxDisplayHeight() {
        return maxDisplayHeight;
    }

    /**
     * @param maxDisplayHeight
     *            the maxDisplayHeight to set
     */
    InputAnalysisResultsBuilder setMaxDisplayHeight(int maxDisplayHeight) {
        this.maxDisplayHeight = maxDisplayHeight;
        return this;
    }

    /**
     * @return the minDuration
     */
    long getMinDuration() {
        return minDuration;
    }

    /**
     * @param minDuration
     *            the minDuration to set
     */
    InputAnalysisResultsBuilder setMinDuration(long minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    /**
     * @return the maxDuration
     */
    long getMaxDuration() {
        return maxDuration;
    }

    /**
     * @param maxDuration
     *            the maxDuration to set
     */
    InputAnalysisResultsBuilder setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }


    Map<Codec2, Set<RegularFile>> getCodecToItem() {
        return codecToItem;
    }

    /**
     * Records that item used itemCodec. The same file may be listed under several codecs.
     */
    InputAnalysisResultsBuilder addCodecItem(RegularFile item, Codec2 itemCodec) {
        // The first item for a codec creates its set. A null codec is accepted as a key.
        if(!this.codecToItem.containsKey(itemCodec)) {
            this.codecToItem.put(itemCodec, new LinkedHashSet<>());
        }
        // LinkedHashSet keeps files in insertion order and ignores a file already listed for this
        // codec.
        this.codecToItem.get(itemCodec).add(item);
        return this;
    }

    /**
     * @return the scanTypeMix
     */
    ScanTypeMix getScanTypeMix() {
        return scanTypeMix;
    }

    /**
     * @param scanTypeMix
     *            the scanTypeMix to set
     */
    InputAnalysisResultsBuilder setScanTypeMix(ScanTypeMix scanTypeMix) {
        this.scanTypeMix = scanTypeMix;
        return this;
    }

    /**
     * @return the pixelFormat
     */
    PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    /**
     * @param pixelFormat
     *            the pixelFormat to set
     */
    InputAnalysisResultsBuilder setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
        return this;
    }

    /**
     * @return the allYUV
     */
    boolean isAllYUV() {
        return allYUV;
    }

    /**
     * @param allYUV
     *            the allYUV to set
     */
    InputAnalysisResultsBuilder setAllYUV(boolean allYUV) {
        // Not derived from the pixel format sets; the caller decides the value.
        this.allYUV = allYUV;
        return this;
    }

    InputAnalysisResultsBuilder addAudioFourCC(de.lanteno.media.av.FourCC fourCC) {
        this.audioFourCCs.add(fourCC);
        return this;
    }

    InputAnalysisResultsBuilder addVideoFourCC(de.lanteno.media.av.FourCC fourCC) {
        this.videoFourCCs.add(fourCC);
        return this;
    }

    /**
     * Adds to audioTimeBases, which holds TimeBase values; a repeated time base is kept once.
     */
    InputAnalysisResultsBuilder addAudioTimeBase(de.lanteno.media.av.time.TimeBase timeBase) {
        this.audioTimeBases.add(timeBase);
        return this;
    }

    InputAnalysisResultsBuilder addVideoTimeBase(de.lanteno.media.av.time.TimeBase timeBase) {
        this.videoTimeBases.add(timeBase);
        return this;
    }

    /**
     * Adds to sampleFormats, which holds SampleFormat values.
     */
    InputAnalysisResultsBuilder addSampleFormat(SampleFormat sampleFormat) {
        this.sampleFormats.add(sampleFormat);
        return this;
    }

    /**
     * A null framesPerPacket is stored like any other value, because HashSet accepts null.
     */
    InputAnalysisResultsBuilder addFramesPerPacket(Integer framesPerPacket) {
        this.framesPerPacket.add(framesPerPacket);
        return this;
    }

    InputAnalysisResultsBuilder addResolution(de.lanteno.media.av.Resolution resolution) {
        this.resolutions.add(resolution);
        return this;
    }

    InputAnalysisResultsBuilder addDisplayResolution(de.lanteno.media.av.Resolution displayResolution) {
        this.displayResolutions.add(displayResolution);
        return this;
    }

    /**
     * Float.equals compares bit patterns. So 0.0f and -0.0f become two entries, while repeated NaN
     * values collapse to one.
     */
    InputAnalysisResultsBuilder addRotationAngle(Float value) {
        this.rotationAngles.add(value);
        return this;
    }

    /**
     * Adds to pixelFormats, which collects every input's pixel format; setPixelFormat sets the separate single pixelFormat field.
     */
    InputAnalysisResultsBuilder addPixelFormat(PixelFormat value) {
        this.pixelFormats.add(value);
        return this;
    }

    InputAnalysisResultsBuilder addScanType(ScanType scanType) {
        this.scanTypes.add(scanType);
        return this;
    }

    InputAnalysisResultsBuilder addColorPrimaries(de.lanteno.media.av.ColorPrimaries colorPrimaries) {
        this.colorPrimaries.add(colorPrimaries);
        return this;
    }

    InputAnalysisResultsBuilder addTransferCharacteristics(de.lanteno.media.av.ColorSpace transferCharacteristics) {
        this.transferCharacteristics.add(transferCharacteristics);
        return this;
    }

    InputAnalysisResultsBuilder addColorMatrix(de.lanteno.media.av.ColorMatrix colorMatrix) {
        this.colorMatrices.add(colorMatrix);
        return this;
    }

    InputAnalysisResultsBuilder addColorRange(de.lanteno.media.av.ColorRange2 colorRange2) {
        this.colorRanges.add(colorRange2);
        return this;
    }

    InputAnalysisResultsBuilder addCleanAperture(de.lanteno.media.av.CleanAperture cleanAperture) {
        this.cleanApertures.add(cleanAperture);
        return this;
    }

    InputAnalysisResultsBuilder addFieldOrder(de.lanteno.media.av.ScanOrder fieldOrder) {
        this.fieldOrders.add(fieldOrder);
        return this;
    }

    InputAnalysisResultsBuilder addAudioStreamCount(int audioStreamCount) {
        this.audioStreamCounts.add(audioStreamCount);
        return this;
    }

    /**
     * Autoboxed. Each distinct sample rate is kept once, independent of setSourceSampleRate.
     */
    InputAnalysisResultsBuilder addVideoStreamCount(int videoStreamCount) {
        this.videoStreamCounts.add(videoStreamCount);
        return this;
    }

    /**
     * The list's hash is taken from its contents on insertion. Changing the list afterwards can
     * make contains() miss it and lets equal lists sit in the set twice.
     */
    InputAnalysisResultsBuilder addChannelLayoutList(List<de.lanteno.base.Pair<Integer, ChannelLayout>> channelLayouts) {
        this.channelLayoutLists.add(channelLayouts);
        return this;
    }

    InputAnalysisResultsBuilder addAudioCodec(StreamCodec audioCodec) {
        this.audioCodecs.add(audioCodec);
        return this;
    }

    /**
     * Adds to videoCodecs, which holds VideoCodec values.
     */
    InputAnalysisResultsBuilder addVideoCodec(VideoCodec videoCodec) {
        this.videoCodecs.add(videoCodec);
        return this;
    }

    /**
     * Creates an InputAnalysisResults from this instance
     * and returns the result.
     *
     * @return the created results
     */
    InputAnalysisResults build() {
        // Each call makes a new results object. All of them share this builder's sets and the
        // inner sets of codecToItem, so adding after build() changes results already handed out.
        return new InputAnalysisResults(this);
    }
}
