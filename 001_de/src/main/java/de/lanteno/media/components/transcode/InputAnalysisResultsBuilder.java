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


    de.lanteno.media.av.time.Timecode sourceFormat;
    de.lanteno.media.av.Resolution sourceResolution;
    de.lanteno.media.av.FrameRate sourceFrameRate;
    /**
     * All collection fields start empty. Add methods only insert and never remove, so a value
     * equal to one already present is dropped.
     */
    Set<de.lanteno.media.av.FrameRate> sourceStreams = new HashSet<>();
    Set<de.lanteno.media.av.FrameRate> sourceStreamIds = new HashSet<>();
    Set<Integer> sourceFrameIndexes = new HashSet<>();
    /**
     * Stays null until setSourceItems is called; there is no empty-list default.
     */
    List<de.lanteno.base.Pair<Integer, ChannelLayout>> sourceItems = null;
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
    Set<de.lanteno.media.av.FourCC> sourceVideoSizes = new HashSet<>();
    Set<de.lanteno.media.av.FourCC> sourceAudioSizes = new HashSet<>();
    Set<de.lanteno.media.av.time.TimeBase> videoFrames = new HashSet<>();
    Set<de.lanteno.media.av.time.TimeBase> audioFrames = new HashSet<>();
    Set<SampleFormat> channelLayouts = new HashSet<>();
    Set<Integer> trackIds = new HashSet<>();
    Set<de.lanteno.media.av.Resolution> videoStreams = new HashSet<>();
    Set<de.lanteno.media.av.Resolution> audioStreams = new HashSet<>();
    Set<Float> frameRates = new HashSet<>();
    Set<PixelFormat> frameRateSets = new HashSet<>();
    Set<ScanType> videoTracks = new HashSet<>();
    Set<de.lanteno.media.av.ColorPrimaries> audioTracks = new HashSet<>();
    Set<de.lanteno.media.av.ColorSpace> subtitleTracks = new HashSet<>();
    Set<de.lanteno.media.av.ColorMatrix> dataTracks = new HashSet<>();
    Set<de.lanteno.media.av.ColorRange2> attachments = new HashSet<>();
    Set<de.lanteno.media.av.CleanAperture> metadata = new HashSet<>();
    Set<de.lanteno.media.av.ScanOrder> fieldInfos = new HashSet<>();
    Set<Integer> bitRates = new HashSet<>();
    Set<Integer> sampleRates = new HashSet<>();
    Set<List<de.lanteno.base.Pair<Integer, ChannelLayout>>> scanTypeSets = new HashSet<>();
    Set<de.lanteno.media.av.VideoCodec> pixelFormats = new HashSet<>();
    Set<de.lanteno.media.av.StreamCodec> streamSet = new HashSet<>();


    /**
     * LinkedHashMap keeps codecs in the order of their first addCodecItem call.
     * InputAnalysisResults copies it into a HashMap, which does not keep that order.
     */
    Map<de.lanteno.media.av.Codec2, Set<de.lanteno.content.RegularFile>> codecToItem = new LinkedHashMap<>();
    ScanTypeMix scanTypeMix;
    PixelFormat pixelFormat;
    boolean allYUV;

    /**
     * @return the sourceFormat
     */
    de.lanteno.media.av.time.Timecode getSourceFormat() {
        return sourceFormat;
    }

    /**
     * @param sourceFormat
     *            the sourceFormat to set
     */
    InputAnalysisResultsBuilder setSourceFormat(de.lanteno.media.av.time.Timecode sourceFormat) {
        // Stored as given; null leaves the results without a source format.
        this.sourceFormat = sourceFormat;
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
     * @return the sourceStreams
     */
    Set<de.lanteno.media.av.FrameRate> getSourceStreams() {
        return sourceStreams;
    }

    /**
     * @return the sourceStreamIds
     */
    Set<de.lanteno.media.av.FrameRate> getSourceStreamIds() {
        return sourceStreamIds;
    }

    /**
     * @param sourceStream
     *            the source stream to add
     */
    InputAnalysisResultsBuilder addSourceStream(de.lanteno.media.av.FrameRate sourceStream) {
        // The raw value goes to sourceStreams and its toNtsc() form to sourceStreamIds. Values
        // that normalize to the same result count once in the second set.
        this.sourceStreams.add(sourceStream);
        // A null argument reaches this line after it was already added to sourceStreams, and
        // toNtsc() then throws NullPointerException.
        this.sourceStreamIds.add(sourceStream.toNtsc());
        return this;
    }

    /**
     * @return the sourceFrameIndexes
     */
    Set<Integer> getSourceFrameIndexes() {
        return sourceFrameIndexes;
    }


    /**
     * @param sourceFrameIndex
     *            the sourceFrameIndex to add
     */
    InputAnalysisResultsBuilder addSourceFrameIndex(int sourceFrameIndex) {
        // Autoboxed to Integer; an index already present is ignored.
        this.sourceFrameIndexes.add(sourceFrameIndex);
        return this;
    }


    /**
     * @return the sourceItems
     */
    List<de.lanteno.base.Pair<Integer, ChannelLayout>> getSourceItems() {
        return sourceItems;
    }


    /**
     * @param sourceItems the sourceItems to set
     */
    InputAnalysisResultsBuilder setSourceItems(List<de.lanteno.base.Pair<Integer, ChannelLayout>> sourceItems) {
        // Keeps the caller's list by reference, so later changes to that list show in the built
        // results.
        this.sourceItems = sourceItems;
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
        // Set independently of videoStreams and the other sets; the builder does not infer it.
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

    InputAnalysisResultsBuilder addSourceVideoSize(de.lanteno.media.av.FourCC size) {
        this.sourceVideoSizes.add(size);
        return this;
    }

    InputAnalysisResultsBuilder addSourceAudioSize(de.lanteno.media.av.FourCC size) {
        this.sourceAudioSizes.add(size);
        return this;
    }

    /**
     * Adds to videoFrames, which holds TimeBase values; a repeated time base is kept once.
     */
    InputAnalysisResultsBuilder addVideoFrame(de.lanteno.media.av.time.TimeBase timeBase) {
        this.videoFrames.add(timeBase);
        return this;
    }

    InputAnalysisResultsBuilder addAudioFrame(de.lanteno.media.av.time.TimeBase timeBase) {
        this.audioFrames.add(timeBase);
        return this;
    }

    /**
     * Adds to channelLayouts, which holds SampleFormat values.
     */
    InputAnalysisResultsBuilder addChannelLayout(SampleFormat channelLayout) {
        this.channelLayouts.add(channelLayout);
        return this;
    }

    /**
     * A null trackId is stored like any other value, because HashSet accepts null.
     */
    InputAnalysisResultsBuilder addTrackId(Integer trackId) {
        this.trackIds.add(trackId);
        return this;
    }

    InputAnalysisResultsBuilder addVideoStream(de.lanteno.media.av.Resolution videoStream) {
        this.videoStreams.add(videoStream);
        return this;
    }

    InputAnalysisResultsBuilder addAudioStream(de.lanteno.media.av.Resolution audioStream) {
        this.audioStreams.add(audioStream);
        return this;
    }

    /**
     * Float.equals compares bit patterns. So 0.0f and -0.0f become two entries, while repeated NaN
     * values collapse to one.
     */
    InputAnalysisResultsBuilder addFrameRate(Float value) {
        this.frameRates.add(value);
        return this;
    }

    /**
     * Adds to frameRateSets, which holds PixelFormat values; this is separate from addFrameRate.
     */
    InputAnalysisResultsBuilder addFrameRateSet(PixelFormat value) {
        this.frameRateSets.add(value);
        return this;
    }

    InputAnalysisResultsBuilder addVideoTrack(ScanType fieldOrder) {
        this.videoTracks.add(fieldOrder);
        return this;
    }

    InputAnalysisResultsBuilder addAudioTrack(de.lanteno.media.av.ColorPrimaries online_audioTrack) {
        this.audioTracks.add(online_audioTrack);
        return this;
    }

    InputAnalysisResultsBuilder addSubtitleTrack(de.lanteno.media.av.ColorSpace subtitleTrack) {
        this.subtitleTracks.add(subtitleTrack);
        return this;
    }

    InputAnalysisResultsBuilder addDataTrack(de.lanteno.media.av.ColorMatrix colorMatrix) {
        this.dataTracks.add(colorMatrix);
        return this;
    }

    InputAnalysisResultsBuilder addAttachment(de.lanteno.media.av.ColorRange2 colorRange2) {
        this.attachments.add(colorRange2);
        return this;
    }

    InputAnalysisResultsBuilder addMetadata(de.lanteno.media.av.CleanAperture cleanAperture) {
        this.metadata.add(cleanAperture);
        return this;
    }

    InputAnalysisResultsBuilder addFieldInfo(de.lanteno.media.av.ScanOrder collection) {
        this.fieldInfos.add(collection);
        return this;
    }

    InputAnalysisResultsBuilder addBitRate(int bitRate) {
        this.bitRates.add(bitRate);
        return this;
    }

    /**
     * Autoboxed. Each distinct sample rate is kept once, independent of setSourceSampleRate.
     */
    InputAnalysisResultsBuilder addSampleRate(int sampleRate) {
        this.sampleRates.add(sampleRate);
        return this;
    }

    /**
     * The list's hash is taken from its contents on insertion. Changing the list afterwards can
     * make contains() miss it and lets equal lists sit in the set twice.
     */
    InputAnalysisResultsBuilder addScanTypeSet(List<de.lanteno.base.Pair<Integer, ChannelLayout>> scanTypes) {
        this.scanTypeSets.add(scanTypes);
        return this;
    }

    InputAnalysisResultsBuilder addStreamCodec(StreamCodec streamCodec) {
        this.streamSet.add(streamCodec);
        return this;
    }

    /**
     * Adds to pixelFormats, which holds VideoCodec values. setPixelFormat sets the separate single
     * pixelFormat field.
     */
    InputAnalysisResultsBuilder addPixelFormat(VideoCodec pixelFormat) {
        this.pixelFormats.add(pixelFormat);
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
