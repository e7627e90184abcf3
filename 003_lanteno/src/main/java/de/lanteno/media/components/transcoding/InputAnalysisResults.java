/*
 * Collects what the analysis of transcoding input found into one result object, built only through
 * the nested package-private Builder. Callers set single values, add to sets or to the
 * codec-to-entry map on the Builder, then call build(), which hands each field to the private
 * constructor. Unless set, numeric fields stay at -1, object fields at null and sets empty. Except
 * for the codec map, the result keeps the Builder's own collection instances, so the Builder and
 * every result built from it see the same sets.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.base.Pair;
import de.lanteno.content.Entry;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getters return the stored objects directly, so changing a returned set or list changes it for
 * every holder of this result and for its Builder.
 */
public class InputAnalysisResults {

	/**
	 * A three-way summary that this class only stores; it stays null unless setScanTypeMix was
	 * called on the Builder.
	 */
	public static enum ScanTypeMix {
		ALL_INTERLACED, ALL_PROGRESSIVE, SOME_INTERLACED
	}

	/**
	 * The object-typed single values (Timecode, Resolution2, FrameRate, AspectRatio, the codecs,
	 * ScanTypeMix, PixelFormat) are null in the result when their Builder setter was never called.
	 */
	private final Timecode sourceContainer;
	private final Resolution2 sourceResolution;
	private final FrameRate sourceFrameRate;
	/**
	 * Holds each added FrameRate as given, while sourceItemKeys holds the toNtsc() form of the
	 * same values; both are filled only together by Builder.addSourceItem, so two unequal inputs
	 * with equal toNtsc() results count twice here but once in the keys.
	 */
	private final Set<FrameRate> sourceItems;
	private final Set<FrameRate> sourceItemKeys;
	/**
	 * A set, so adding the same track id twice keeps one entry, and iteration order is not kept.
	 */
	private final Set<Integer> trackIds;
	/**
	 * Null unless the Builder's setStreamSelection was called; unlike the sets, it has no empty
	 * default.
	 */
	private final List<Pair<Integer, MediaFormat>> streamSelection;
	/**
	 * Stays -1 when no sample rate was set on the Builder.
	 */
	private final int sourceSampleRate;
	private final AspectRatio sourceDisplayAspectRatio;
	/**
	 * Both flags default to false, and nothing here ties them to the codec fields or the stream
	 * sets.
	 */
	private final boolean containsVideo;
	private final boolean containsAudio;
	private final VideoCodec sourceVideoCodec;
	private final AudioCodec sourceAudioCodec;
	/**
	 * Size, display size and duration bounds stay -1 unless set; the Builder takes them as given
	 * and never checks that a minimum is at most its maximum.
	 */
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
	private final Set<FourCC> videoStreams;
	private final Set<FourCC> audioStreams;
	private final Set<TimeBase> videoTransforms;
	private final Set<TimeBase> audioTransforms;
	private final Set<SampleFormat> attachments;
	private final Set<Integer> channelCounts;
	private final Set<Resolution2> sourceFiles;
	private final Set<Resolution2> sourceFileKeys;
	private final Set<Float> frameRates;
	private final Set<PixelFormat> pixelFormatOptions;
	private final Set<ScanType> containerOptions;
	private final Set<ColorPrimaries> streamOptions;
	private final Set<ColorSpace> decoderOptions;
	private final Set<ColorMatrix> encoderOptions;
	private final Set<ColorRange> outputFilters;
	private final Set<CleanAperture> subtitleOptions;
	private final Set<ScanOrder> chapterOptions;
	private final Set<Integer> keyFrameIntervals;
	private final Set<Integer> bFrameCounts;
	private final Set<List<Pair<Integer, MediaFormat>>> streamSelectionOptions;
	private final Set<VideoCodec> videoCodecOptions;
	private final Set<AudioCodec> audioCodecOptions;
	/**
	 * Maps each codec to the entries added for it; the map is a copy made in the constructor, but
	 * each value set is the LinkedHashSet the Builder filled, so entries keep the order they were
	 * added.
	 */
	private final Map<Codec2, Set<de.lanteno.content.Entry>> codecToItem;
	private final ScanTypeMix scanTypeMix;
	private final PixelFormat pixelFormat;

	/**
	 * False unless setAllYUV(true) was called on the Builder; it is not derived here from
	 * pixelFormat or pixelFormatOptions.
	 */
	private final boolean allYUV;

	/**
	 *
	 * @param builder the fully built and initialized results
	 */
	private InputAnalysisResults(Builder builder) {
		this.sourceContainer = builder.sourceContainer;
		this.sourceResolution = builder.sourceResolution;
		this.sourceFrameRate = builder.sourceFrameRate;
		this.sourceItems = builder.sourceItems;
		this.sourceItemKeys = builder.sourceItemKeys;
		this.trackIds = builder.trackIds;
		this.streamSelection = builder.streamSelection;
		this.sourceSampleRate = builder.sourceSampleRate;
		this.sourceDisplayAspectRatio = builder.sourceDisplayAspectRatio;
		this.containsVideo = builder.containsVideo;
		this.containsAudio = builder.containsAudio;
		this.sourceVideoCodec = builder.sourceVideoCodec;
		this.sourceAudioCodec = builder.sourceAudioCodec;
		this.minWidth = builder.minWidth;
		this.maxWidth = builder.maxWidth;
		this.minHeight = builder.minHeight;
		this.maxHeight = builder.maxHeight;
		this.maxDisplayWidth = builder.maxDisplayWidth;
		this.minDisplayHeight = builder.minDisplayHeight;
		this.minDisplayWidth = builder.minDisplayWidth;
		this.maxDisplayHeight = builder.maxDisplayHeight;
		this.minDuration = builder.minDuration;
		this.maxDuration = builder.maxDuration;
		// Only this map is copied, as a new HashMap with the same keys and the same value sets:
		// later addCodecItem calls for a codec already present still show up here, but a codec
		// first added after build() does not. The copy iterates in HashMap order, not the
		// insertion order the Builder kept.
		this.codecToItem = new HashMap<>(builder.codecToItem);
		this.scanTypeMix = builder.scanTypeMix;
		this.pixelFormat = builder.pixelFormat;
		this.allYUV = builder.allYUV;
		// From here on, each collection field takes the Builder's instance itself, so adding
		// through the Builder after build() changes this result too.
		this.videoStreams = builder.videoStreams;
		this.audioStreams = builder.audioStreams;
		this.videoTransforms = builder.videoTransforms;
		this.audioTransforms = builder.audioTransforms;
		this.attachments = builder.attachments;
		this.channelCounts = builder.channelCounts;
		this.sourceFiles = builder.sourceFiles;
		this.sourceFileKeys = builder.sourceFileKeys;
		this.frameRates = builder.frameRates;
		this.pixelFormatOptions = builder.pixelFormatOptions;
		this.containerOptions = builder.containerOptions;
		this.streamOptions = builder.streamOptions;
		this.decoderOptions = builder.decoderOptions;
		this.encoderOptions = builder.encoderOptions;
		this.outputFilters = builder.outputFilters;
		this.subtitleOptions = builder.subtitleOptions;
		this.chapterOptions = builder.chapterOptions;
		this.keyFrameIntervals = builder.keyFrameIntervals;
		this.bFrameCounts = builder.bFrameCounts;
		this.streamSelectionOptions = builder.streamSelectionOptions;
		this.audioCodecOptions = builder.audioCodecOptions;
		this.videoCodecOptions = builder.videoCodecOptions;
	}

	public Timecode getSourceContainer() {
		return sourceContainer;
	}

	public Resolution2 getSourceResolution() {
		return sourceResolution;
	}

	public FrameRate getSourceFrameRate() {
		return sourceFrameRate;
	}

	public Set<FrameRate> getSourceItems() {
		return sourceItems;
	}

	public Set<FrameRate> getSourceItemKeys() {
		return sourceItemKeys;
	}

	public Set<Integer> getTrackIds() {
		return trackIds;
	}

	/**
	 * May return null when no selection was set.
	 */
	public List<Pair<Integer, MediaFormat>> getStreamSelection() {
		return streamSelection;
	}

	public int getSourceSampleRate() {
		return sourceSampleRate;
	}

	public AspectRatio getSourceDisplayAspectRatio() {
		return sourceDisplayAspectRatio;
	}

	public boolean getContainsVideo() {
		return containsVideo;
	}

	public boolean getContainsAudio() {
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

	public Map<Codec2, Set<de.lanteno.content.Entry>> getCodecToItem() {
		return codecToItem;
	}

	public ScanTypeMix getScanTypeMix() {
		return scanTypeMix;
	}

	public PixelFormat getPixelFormat() {
		return pixelFormat;
	}

	public boolean getAllYUV() {
		return allYUV;
	}

	public Set<FourCC> getVideoStreams() {
		return videoStreams;
	}

	public Set<FourCC> getAudioStreams() {
		return audioStreams;
	}

	public Set<TimeBase> getVideoTransforms() {
		return videoTransforms;
	}

	public Set<TimeBase> getAudioTransforms() {
		return audioTransforms;
	}

	public Set<SampleFormat> getAttachments() {
		return attachments;
	}

	public Set<Integer> getChannelCounts() {
		return channelCounts;
	}

	public Set<Resolution2> getSourceFiles() {
		return sourceFiles;
	}

	public Set<Resolution2> getSourceFileKeys() {
		return sourceFileKeys;
	}

	public Set<Float> getFrameRates() {
		return frameRates;
	}

	public Set<PixelFormat> getPixelFormatOptions() {
		return pixelFormatOptions;
	}

	public Set<ScanType> getContainerOptions() {
		return containerOptions;
	}

	public Set<ColorPrimaries> getStreamOptions() {
		return streamOptions;
	}

	public Set<ColorSpace> getDecoderOptions() {
		return decoderOptions;
	}

	public Set<ColorMatrix> getEncoderOptions() {
		return encoderOptions;
	}

	public Set<ColorRange> getOutputFilters() {
		return outputFilters;
	}

	public Set<CleanAperture> getSubtitleOptions() {
		return subtitleOptions;
	}

	public Set<ScanOrder> getChapterOptions() {
		return chapterOptions;
	}

	public Set<Integer> getKeyFrameIntervals() {
		return keyFrameIntervals;
	}

	public Set<Integer> getBFrameCounts() {
		return bFrameCounts;
	}

	public Set<List<Pair<Integer, MediaFormat>>> getStreamSelectionOptions() {
		return streamSelectionOptions;
	}

	public Set<VideoCodec> getVideoCodecOptions() {
		return videoCodecOptions;
	}

	public Set<AudioCodec> getAudioCodecOptions() {
		return audioCodecOptions;
	}

	/**
	 * Mutable, chainable collector for one result: setters replace a value, add methods put into a
	 * set, and each returns this. build() may be called more than once, and each result shares the
	 * Builder's sets, as the constructor shows. Nothing here synchronises access.
	 */
	static class Builder {

		private Timecode sourceContainer;

		private Resolution2 sourceResolution;

		private FrameRate sourceFrameRate;

		/**
		 * Every set starts empty and is a HashSet, so duplicates are dropped by equals and
		 * iteration order is unspecified.
		 */
		private Set<FrameRate> sourceItems = new HashSet<>();

		private Set<FrameRate> sourceItemKeys = new HashSet<>();

		private Set<Integer> trackIds = new HashSet<>();

		private List<Pair<Integer, MediaFormat>> streamSelection = null;

		/**
		 * -1 marks a rate that was never set; it reaches the result unchanged.
		 */
		private int sourceSampleRate = -1;

		private AspectRatio sourceDisplayAspectRatio;

		private boolean containsVideo;

		private boolean containsAudio;

		private VideoCodec sourceVideoCodec;

		private AudioCodec sourceAudioCodec;

		/**
		 * All size and duration bounds below start at -1 and change only through their setters.
		 */
		private int minWidth = -1;

		private int minHeight = -1;

		private int maxWidth = -1;

		private int maxHeight = -1;

		private int minDisplayWidth = -1;

		private int minDisplayHeight = -1;

		private int maxDisplayWidth = -1;

		private int maxDisplayHeight = -1;

		private long minDuration = -1;

		private long maxDuration = -1;

		private Set<FourCC> videoStreams = new HashSet<>();

		private Set<FourCC> audioStreams = new HashSet<>();

		private Set<TimeBase> videoTransforms = new HashSet<>();

		private Set<TimeBase> audioTransforms = new HashSet<>();

		private Set<SampleFormat> attachments = new HashSet<>();

		private Set<Integer> channelCounts = new HashSet<>();

		private Set<Resolution2> sourceFiles = new HashSet<>();

		private Set<Resolution2> sourceFileKeys = new HashSet<>();

		private Set<Float> frameRates = new HashSet<>();

		private Set<PixelFormat> pixelFormatOptions = new HashSet<>();

		private Set<ScanType> containerOptions = new HashSet<>();

		private Set<ColorPrimaries> streamOptions = new HashSet<>();

		private Set<ColorSpace> decoderOptions = new HashSet<>();

		private Set<ColorMatrix> encoderOptions = new HashSet<>();

		private Set<ColorRange> outputFilters = new HashSet<>();

		private Set<CleanAperture> subtitleOptions = new HashSet<>();

		private Set<ScanOrder> chapterOptions = new HashSet<>();

		private Set<Integer> keyFrameIntervals = new HashSet<>();

		private Set<Integer> bFrameCounts = new HashSet<>();

		private Set<List<Pair<Integer, MediaFormat>>> streamSelectionOptions = new HashSet<>();

		private Set<VideoCodec> videoCodecOptions = new HashSet<>();

		private Set<AudioCodec> audioCodecOptions = new HashSet<>();

		/**
		 * LinkedHashMap keeps codecs in the order of their first addCodecItem call while building;
		 * build() copies it into a HashMap, where that order is lost.
		 */
		private Map<Codec2, Set<Entry>> codecToItem = new LinkedHashMap<>();

		private ScanTypeMix scanTypeMix;

		private PixelFormat pixelFormat;

		private boolean allYUV;

		Timecode getSourceContainer() {
			return sourceContainer;
		}

		Builder setSourceContainer(Timecode sourceContainer) {
			this.sourceContainer = sourceContainer;
			return this;
		}

		Resolution2 getSourceResolution() {
			return sourceResolution;
		}

		Builder setSourceResolution(Resolution2 sourceResolution) {
			this.sourceResolution = sourceResolution;
			return this;
		}

		FrameRate getSourceFrameRate() {
			return sourceFrameRate;
		}

		Builder setSourceFrameRate(FrameRate sourceFrameRate) {
			this.sourceFrameRate = sourceFrameRate;
			return this;
		}

		Set<FrameRate> getSourceItems() {
			return sourceItems;
		}

		Set<FrameRate> getSourceItemKeys() {
			return sourceItemKeys;
		}

		/**
		 * Adds the item and its toNtsc() value to the two parallel sets. For a null item, the null
		 * is stored in sourceItems before toNtsc() throws NullPointerException, leaving the two
		 * sets out of step.
		 */
		Builder addSourceItem(FrameRate sourceItem) {
			this.sourceItems.add(sourceItem);
			this.sourceItemKeys.add(sourceItem.toNtsc());
			return this;
		}

		Set<Integer> getTrackIds() {
			return trackIds;
		}

		Builder addTrackId(int trackId) {
			this.trackIds.add(trackId);
			return this;
		}

		List<Pair<Integer, MediaFormat>> getStreamSelection() {
			return streamSelection;
		}

		/**
		 * Stores the caller's list itself, so results built afterwards refer to that same list.
		 */
		Builder setStreamSelection(List<Pair<Integer, MediaFormat>> streamSelection) {
			this.streamSelection = streamSelection;
			return this;
		}

		int getSourceSampleRate() {
			return sourceSampleRate;
		}

		Builder setSourceSampleRate(int sourceSampleRate) {
			this.sourceSampleRate = sourceSampleRate;
			return this;
		}

		AspectRatio getSourceDisplayAspectRatio() {
			return sourceDisplayAspectRatio;
		}

		Builder setSourceDisplayAspectRatio(AspectRatio sourceDisplayAspectRatio) {
			this.sourceDisplayAspectRatio = sourceDisplayAspectRatio;
			return this;
		}

		boolean getContainsVideo() {
			return containsVideo;
		}

		Builder setContainsVideo(boolean containsVideo) {
			this.containsVideo = containsVideo;
			return this;
		}

		boolean getContainsAudio() {
			return containsAudio;
		}

		Builder setContainsAudio(boolean containsAudio) {
			this.containsAudio = containsAudio;
			return this;
		}

		VideoCodec getSourceVideoCodec() {
			return sourceVideoCodec;
		}

		Builder setSourceVideoCodec(VideoCodec sourceVideoCodec) {
			this.sourceVideoCodec = sourceVideoCodec;
			return this;
		}

		AudioCodec getSourceAudioCodec() {
			return sourceAudioCodec;
		}

		Builder setSourceAudioCodec(AudioCodec sourceAudioCodec) {
			this.sourceAudioCodec = sourceAudioCodec;
			return this;
		}

		int getMinWidth() {
			return minWidth;
		}

		Builder setMinWidth(int minWidth) {
			this.minWidth = minWidth;
			return this;
		}

		int getMinHeight() {
			return minHeight;
		}

		Builder setMinHeight(int minHeight) {
			this.minHeight = minHeight;
			return this;
		}

		int getMaxWidth() {
			return maxWidth;
		}

		Builder setMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
			return this;
		}

		int getMaxHeight() {
			return maxHeight;
		}

		Builder setMaxHeight(int maxHeight) {
			this.maxHeight = maxHeight;
			return this;
		}

		int getMinDisplayWidth() {
			return minDisplayWidth;
		}

		Builder setMinDisplayWidth(int minDisplayWidth) {
			this.minDisplayWidth = minDisplayWidth;
			return this;
		}

		int getMinDisplayHeight() {
			return minDisplayHeight;
		}

		Builder setMinDisplayHeight(int minDisplayHeight) {
			this.minDisplayHeight = minDisplayHeight;
			return this;
		}

		int getMaxDisplayWidth() {
			return maxDisplayWidth;
		}

		Builder setMaxDisplayWidth(int maxDisplayWidth) {
			this.maxDisplayWidth = maxDisplayWidth;
			return this;
		}

		int getMaxDisplayHeight() {
			return maxDisplayHeight;
		}

		Builder setMaxDisplayHeight(int maxDisplayHeight) {
			this.maxDisplayHeight = maxDisplayHeight;
			return this;
		}

		long getMinDuration() {
			return minDuration;
		}

		Builder setMinDuration(long minDuration) {
			this.minDuration = minDuration;
			return this;
		}

		long getMaxDuration() {
			return maxDuration;
		}

		Builder setMaxDuration(long maxDuration) {
			this.maxDuration = maxDuration;
			return this;
		}

		Map<Codec2, Set<de.lanteno.content.Entry>> getCodecToItem() {
			return codecToItem;
		}

		/**
		 * Groups entries by codec: the first call for a codec creates an empty LinkedHashSet, and
		 * later calls add to it. Example: adding (e1, c), (e2, c), (e1, c) leaves c mapped to [e1,
		 * e2], since the repeat is ignored and the order of first insertion is kept.
		 */
		Builder addCodecItem(de.lanteno.content.Entry item, Codec2 codec) {
			// Lookup uses the codec's equals and hashCode, so equal Codec2 instances share one
			// set.
			if (!codecToItem.containsKey(codec)) {
				codecToItem.put(codec, new LinkedHashSet<de.lanteno.content.Entry>());
			}
			codecToItem.get(codec).add(item);
			return this;
		}

		ScanTypeMix getScanTypeMix() {
			return scanTypeMix;
		}

		Builder setScanTypeMix(ScanTypeMix scanTypeMix) {
			this.scanTypeMix = scanTypeMix;
			return this;
		}

		PixelFormat getPixelFormat() {
			return pixelFormat;
		}

		Builder setPixelFormat(PixelFormat pixelFormat) {
			this.pixelFormat = pixelFormat;
			return this;
		}

		/**
		 * Named isAllYUV here, while the result exposes the same flag as getAllYUV.
		 */
		boolean isAllYUV() {
			return allYUV;
		}

		Builder setAllYUV(boolean allYUV) {
			this.allYUV = allYUV;
			return this;
		}

		/**
		 * Each add method from here on puts one value into its set without a null check and
		 * returns this for chaining.
		 */
		Builder addVideoStream(FourCC videoStream) {
			this.videoStreams.add(videoStream);
			return this;
		}

		Builder addAudioStream(FourCC audioStream) {
			this.audioStreams.add(audioStream);
			return this;
		}

		Builder addVideoTransform(TimeBase videoTransform) {
			this.videoTransforms.add(videoTransform);
			return this;
		}

		Builder addAudioTransform(TimeBase audioTransform) {
			this.audioTransforms.add(audioTransform);
			return this;
		}

		Builder addAttachment(SampleFormat attachment) {
			this.attachments.add(attachment);
			return this;
		}

		/**
		 * Takes an Integer, so a null count can be stored in the set.
		 */
		Builder addChannelCount(Integer channelCount) {
			this.channelCounts.add(channelCount);
			return this;
		}

		Builder addSourceFile(Resolution2 sourceFile) {
			this.sourceFiles.add(sourceFile);
			return this;
		}

		Builder addSourceFileKey(Resolution2 sourceFileKey) {
			this.sourceFileKeys.add(sourceFileKey);
			return this;
		}

		/**
		 * HashSet compares Float values with Float.equals, so 0.0f and -0.0f are kept as two
		 * entries and repeated NaN values collapse into one.
		 */
		Builder addFrameRate(Float frameRate) {
			this.frameRates.add(frameRate);
			return this;
		}

		Builder addPixelFormatOption(PixelFormat pixelFormatOption) {
			this.pixelFormatOptions.add(pixelFormatOption);
			return this;
		}

		Builder addContainerOption(ScanType containerOption) {
			this.containerOptions.add(containerOption);
			return this;
		}

		Builder addStreamOption(ColorPrimaries streamOption) {
			this.streamOptions.add(streamOption);
			return this;
		}

		Builder addDecoderOption(ColorSpace decoderOption) {
			this.decoderOptions.add(decoderOption);
			return this;
		}

		Builder addEncoderOption(ColorMatrix encoderOption) {
			this.encoderOptions.add(encoderOption);
			return this;
		}

		Builder addOutputFilter(ColorRange outputFilter) {
			this.outputFilters.add(outputFilter);
			return this;
		}

		Builder addSubtitleOption(CleanAperture subtitleOption) {
			this.subtitleOptions.add(subtitleOption);
			return this;
		}

		Builder addChapterOption(ScanOrder chapterOption) {
			this.chapterOptions.add(chapterOption);
			return this;
		}

		Builder addKeyFrameInterval(int keyFrameInterval) {
			this.keyFrameIntervals.add(keyFrameInterval);
			return this;
		}

		Builder addBFrameCount(int bFrameCount) {
			this.bFrameCounts.add(bFrameCount);
			return this;
		}

		/**
		 * Lists are compared by content, so two equal selection lists count once; changing a list
		 * after adding it alters its hash and can hide it from contains().
		 */
		Builder addStreamSelectionOption(List<Pair<Integer, MediaFormat>> streamSelectionOption) {
			this.streamSelectionOptions.add(streamSelectionOption);
			return this;
		}

		Builder addAudioCodecOption(AudioCodec audioCodecOption) {
			this.audioCodecOptions.add(audioCodecOption);
			return this;
		}

		Builder addVideoCodecOption(VideoCodec videoCodecOption) {
			this.videoCodecOptions.add(videoCodecOption);
			return this;
		}

		/**
		 * Each call creates a new result from the Builder's current state.
		 */
		InputAnalysisResults build() {
			return new InputAnalysisResults(this);
		}
	}

	/**
	 * Prints the scalar fields, codecToItem, scanTypeMix, pixelFormat and allYUV; the Timecode
	 * value, the stream selection and all the sets are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder2 = new StringBuilder();
		builder2.append("InputAnalysisResults [");
		builder2.append("sourceResolution=");
		builder2.append(sourceResolution);
		builder2.append(", sourceFrameRate=");
		builder2.append(sourceFrameRate);
		builder2.append(", sourceSampleRate=");
		builder2.append(sourceSampleRate);
		builder2.append(", sourceDisplayAspectRatio=");
		builder2.append(sourceDisplayAspectRatio);
		builder2.append(", containsVideo=");
		builder2.append(containsVideo);
		builder2.append(", containsAudio=");
		builder2.append(containsAudio);
		builder2.append(", sourceVideoCodec=");
		builder2.append(sourceVideoCodec);
		builder2.append(", sourceAudioCodec=");
		builder2.append(sourceAudioCodec);
		builder2.append(", minWidth=");
		builder2.append(minWidth);
		builder2.append(", minHeight=");
		builder2.append(minHeight);
		builder2.append(", maxWidth=");
		builder2.append(maxWidth);
		builder2.append(", maxHeight=");
		builder2.append(maxHeight);
		builder2.append(", minDisplayWidth=");
		builder2.append(minDisplayWidth);
		builder2.append(", minDisplayHeight=");
		builder2.append(minDisplayHeight);
		builder2.append(", maxDisplayWidth=");
		builder2.append(maxDisplayWidth);
		builder2.append(", maxDisplayHeight=");
		builder2.append(maxDisplayHeight);
		builder2.append(", minDuration=");
		builder2.append(minDuration);
		builder2.append(", maxDuration=");
		builder2.append(maxDuration);
		builder2.append(", codecToItem=");
		builder2.append(codecToItem);
		builder2.append(", scanTypeMix=");
		builder2.append(scanTypeMix);
		builder2.append(", pixelFormat=");
		builder2.append(pixelFormat);
		builder2.append(", allYUV=");
		builder2.append(allYUV);
		builder2.append("]");
		return builder2.toString();
	}

}
