/*
 * Holds a preset's identity, the file categories and media types it is offered for, its muxer
 * options, and one settings object per transcoding setting, grouped as container and output,
 * timing, video and audio. Most settings are PresetAttribute objects; size, aspect ratio and frame
 * rate use their own types. Every accessor hands out the stored object itself, so a change made
 * through one name is seen through every other name of that setting. copy() builds an independent
 * preset by copying the sets and list by hand and copying each attribute field by reflection.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.base.Nameable;
import de.lanteno.content.MimeType;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.transcode.AtaDenoiseSettings;
import de.lanteno.media.components.transcode.OverlaySpec;
import de.lanteno.media.components.transcode.ResolutionAttribute;
import de.lanteno.media.components.transcode.ScanTypeOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A named set of transcoding settings of the library layer: container, video and audio encoders
 * and their parameters, filters, timing and output naming. Each setting is a {@link PresetAttribute}
 * holding its value and whether it may be edited. Callers name several settings in more than one
 * way (PresetManager's short names, the XML form's and OutputPlanner's getters); each such
 * setting is one attribute, returned by each of its names.
 */
public class Preset implements Nameable {

	/**
	 * Set only through setId or copy(); it stays null until one of them runs.
	 */
	private String id;
	/**
	 * Also the toString() result, so a preset built with the no-arg constructor prints as null
	 * until setName is called.
	 */
	private String name;
	/**
	 * This class has no setter for it, so a new preset holds false and only copy() carries another
	 * preset's value across.
	 */
	private boolean experimental;
	/**
	 * Like experimental, written here only by copy(); a preset made by either constructor reports
	 * false.
	 */
	private boolean builtIn;
	/**
	 * Unlike builtIn, this one has a public setter, so callers can mark a preset as user-made
	 * after building it.
	 */
	private boolean userGenerated;
	/** Set by the built-in preset lists; no caller reads it back yet. */
	private boolean flag;
	/**
	 * Always a modifiable EnumSet; setCategories swaps in a fresh one rather than changing the old
	 * set, so a set obtained earlier is not altered.
	 */
	private Set<MimeType.Category> categories = EnumSet.noneOf(MimeType.Category.class);
	/**
	 * Handled the same way as categories, with a fresh EnumSet for each setMediaTypes call and for
	 * each copy.
	 */
	private Set<MediaType> mediaTypes = EnumSet.noneOf(MediaType.class);
	/**
	 * getMuxerOptions returns this very list, so callers may add to it in place; setMuxerOptions
	 * and copy() each store a new list holding the same elements.
	 */
	private List<MuxerOption> muxerOptions = new ArrayList<>();

	// container and output
	private PresetAttribute<MediaOption> muxer = new PresetAttribute<>();
	/**
	 * Starts with no value given; getOutputFileExtension and containerExtension both return this
	 * one object.
	 */
	private PresetAttribute<String> outputFileExtension = new PresetAttribute<>();
	/**
	 * Off by default; reachable through fastStart, getFastStart and useFastStart.
	 */
	private PresetAttribute<Boolean> fastStart = new PresetAttribute<>(false);
	/**
	 * Starts at EncoderEngine.PIPELINE, so a new preset names that engine until the attribute is
	 * changed.
	 */
	private PresetAttribute<EncoderEngine> engine = new PresetAttribute<>(EncoderEngine.PIPELINE);
	/**
	 * Returned both as getFileNamingExpression and as outputFilename.
	 */
	private PresetAttribute<String> fileNamingExpression = new PresetAttribute<>();
	/**
	 * Returned both as getOutputDir and as outputUri; the two names lead to the same stored value.
	 */
	private PresetAttribute<String> outputDir = new PresetAttribute<>();
	/**
	 * Starts with no value given; its single accessor is originPath.
	 */
	private PresetAttribute<String> originPath = new PresetAttribute<>();
	/**
	 * Starts with no value given; its single accessor is originUri.
	 */
	private PresetAttribute<String> originUri = new PresetAttribute<>();
	/**
	 * Off by default, as are the other boolean output flags that follow.
	 */
	private PresetAttribute<Boolean> keepSourceFileTimestamps = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getIncludeXmp.
	 */
	private PresetAttribute<Boolean> includeXmp = new PresetAttribute<>(false);
	/**
	 * Off by default; getSkipExisting and isSkipExisting both return this attribute, not a
	 * boolean.
	 */
	private PresetAttribute<Boolean> skipExisting = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getSmartProxy.
	 */
	private PresetAttribute<Boolean> smartProxy = new PresetAttribute<>(false);
	/**
	 * Off by default; read through visible.
	 */
	private PresetAttribute<Boolean> visible = new PresetAttribute<>(false);
	/**
	 * Off by default; read through remux.
	 */
	private PresetAttribute<Boolean> remux = new PresetAttribute<>(false);
	/**
	 * Off by default; read through lossless.
	 */
	private PresetAttribute<Boolean> lossless = new PresetAttribute<>(false);
	/**
	 * Off by default; read through writeDataTrack.
	 */
	private PresetAttribute<Boolean> writeDataTrack = new PresetAttribute<>(false);
	/**
	 * Off by default; read through writeTimecode.
	 */
	private PresetAttribute<Boolean> writeTimecode = new PresetAttribute<>(false);
	/**
	 * Off by default; read through writeUserData.
	 */
	private PresetAttribute<Boolean> writeUserData = new PresetAttribute<>(false);
	/**
	 * Starts with no value given; read through getNumThreads.
	 */
	private PresetAttribute<Integer> numThreads = new PresetAttribute<>();
	/**
	 * Starts at 1000; read through getProgressInterval.
	 */
	private PresetAttribute<Integer> progressInterval = new PresetAttribute<>(1000);

	// timing
	private PresetAttribute<TrimMode> trim = new PresetAttribute<>(TrimMode.NONE);
	/**
	 * Starts with no value given; read through getHandle.
	 */
	private PresetAttribute<RationalTime> handle = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getTrimDuration.
	 */
	private PresetAttribute<RationalTime> trimDuration = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getRangeOffset.
	 */
	private PresetAttribute<RationalTime> rangeOffset = new PresetAttribute<>();
	/**
	 * Starts with no value given; getTimecodeHandling and getTimestampMode return this same
	 * attribute.
	 */
	private PresetAttribute<TimestampMode> timecodeHandling = new PresetAttribute<>();
	/**
	 * Starts with no value given; getOverrideTimecode and getTimestampOverride return this same
	 * attribute.
	 */
	private PresetAttribute<String> overrideTimecode = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getOverlayTimecode.
	 */
	private PresetAttribute<OverlayTimeCodeSettings> overlayTimecode = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getOverlay.
	 */
	private PresetAttribute<OverlaySettings> overlay = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getFadeInOut.
	 */
	private PresetAttribute<RatePair> fadeInOut = new PresetAttribute<>();

	// video
	private PresetAttribute<Boolean> videoEnabled = new PresetAttribute<>(true);
	/**
	 * Off by default; getSuppressVideo and videoSuppress share it.
	 */
	private PresetAttribute<Boolean> suppressVideo = new PresetAttribute<>(false);
	/**
	 * Off by default; five accessors, from getCopyVideoStream to isPassthrough, all return this
	 * attribute.
	 */
	private PresetAttribute<Boolean> copyVideoStream = new PresetAttribute<>(false);
	/**
	 * Off by default; read through isConform, which returns the attribute, not a boolean.
	 */
	private PresetAttribute<Boolean> conform = new PresetAttribute<>(false);
	/**
	 * Starts with no value given; read through videoEncoder and getVideoEncoder.
	 */
	private PresetAttribute<VideoEncoder> videoEncoder = new PresetAttribute<>();
	/**
	 * Starts with no value given; encoderPreset, videoPreset and getPreset all lead here.
	 */
	private PresetAttribute<String> encoderPreset = new PresetAttribute<>();
	/**
	 * Starts with no value given; profile, getProfile and getVideoProfile all lead here.
	 */
	private PresetAttribute<de.lanteno.media.av.Named2> videoProfile = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through level and getVideoLevel.
	 */
	private PresetAttribute<Labeled> videoLevel = new PresetAttribute<>();
	/**
	 * Starts with no value given; codecTag, getVideoFourcc and getFourCcOverride all lead here.
	 */
	private PresetAttribute<String> videoFourcc = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through pixelFormat and getPixelFormat.
	 */
	private PresetAttribute<PixelFormat> pixelFormat = new PresetAttribute<>();
	/**
	 * Starts with no value given; rateControl, getRateControl and getVideoQualityMode all lead
	 * here.
	 */
	private PresetAttribute<VideoQualityMode> videoQualityMode = new PresetAttribute<>();
	/**
	 * Starts with no value given; qualityFactor, videoQuality and getVideoQuality all lead here.
	 */
	private PresetAttribute<Integer> videoQuality = new PresetAttribute<>();
	/**
	 * Starts with no value given; four accessors, including getAverageVideoBitrate, lead here.
	 */
	private PresetAttribute<Integer> videoBitrate = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through minBitrate and getMinVideoBitrate.
	 */
	private PresetAttribute<Integer> minVideoBitrate = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through maxBitrate and getMaxVideoBitrate.
	 */
	private PresetAttribute<Integer> maxVideoBitrate = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through bufferSize and getVbvBufferSize.
	 */
	private PresetAttribute<Integer> vbvBufferSize = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through gopSize and getGopSize.
	 */
	private PresetAttribute<Integer> gopSize = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through keyframeInterval.
	 */
	private PresetAttribute<Integer> keyframeInterval = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through maxKeyframeInterval.
	 */
	private PresetAttribute<Integer> maxKeyframeInterval = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through bFrames and getNumBFrames.
	 */
	private PresetAttribute<Integer> numBFrames = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through referenceFrames.
	 */
	private PresetAttribute<Integer> referenceFrames = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through slices.
	 */
	private PresetAttribute<Integer> slices = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getIntraDcPrecision.
	 */
	private PresetAttribute<Integer> intraDcPrecision = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getMaxQuantizerDiff.
	 */
	private PresetAttribute<Integer> maxQuantizerDiff = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getMaxQuantizerScale.
	 */
	private PresetAttribute<Integer> maxQuantizerScale = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getMinQuantizerScale.
	 */
	private PresetAttribute<Integer> minQuantizerScale = new PresetAttribute<>();
	/**
	 * Off by default, as are the other boolean encoder switches up to useNonlinearQuantizer.
	 */
	private PresetAttribute<Boolean> useClosedGop = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getIFramesOnly.
	 */
	private PresetAttribute<Boolean> iFramesOnly = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getStrictlyEnforceGopSize.
	 */
	private PresetAttribute<Boolean> strictlyEnforceGopSize = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getUseIntraVlcTable.
	 */
	private PresetAttribute<Boolean> useIntraVlcTable = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getUseNonlinearQuantizer.
	 */
	private PresetAttribute<Boolean> useNonlinearQuantizer = new PresetAttribute<>(false);
	/**
	 * Declared as ResolutionAttribute rather than PresetAttribute, and copy() always sets it from
	 * duplicate() after the reflection loop, so the copy gets its own resolution object.
	 */
	private ResolutionAttribute size = new ResolutionAttribute();
	/**
	 * Off by default; read through keepDimensions.
	 */
	private PresetAttribute<Boolean> keepDimensions = new PresetAttribute<>(false);
	/**
	 * Off by default; read through isFixedSize.
	 */
	private PresetAttribute<Boolean> fixedSize = new PresetAttribute<>(false);
	/**
	 * Starts with no value given; read through scaleMode and getScaleMode.
	 */
	private PresetAttribute<ScaleMode> scaleMode = new PresetAttribute<>();
	/**
	 * Its own setting type; the reflection loop in copy() copies it only if AspectRatioSetting is
	 * a PresetAttribute type, otherwise the copy keeps the fresh one its field initializer made.
	 */
	private AspectRatioSetting aspectRatio = new AspectRatioSetting();
	/**
	 * Same rule as aspectRatio: copied by the loop only if FrameRateSetting is a PresetAttribute
	 * type.
	 */
	private FrameRateSetting frameRate = new FrameRateSetting();
	/**
	 * Starts with no value given; three accessors, including getFrameRateChangeHandling, lead
	 * here.
	 */
	private PresetAttribute<FrameRateConversion> frameRateConversion = new PresetAttribute<>();
	/**
	 * Starts at ScanTypeOption.LIKE_SOURCE; scanType, getScanTypeOverride and getScanType all lead
	 * here.
	 */
	private PresetAttribute<ScanTypeOption> scanType = new PresetAttribute<>(ScanTypeOption.LIKE_SOURCE);
	/**
	 * Starts with no value given; read through rotation and getRotation.
	 */
	private PresetAttribute<Rotation> rotation = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getColorRange.
	 */
	private PresetAttribute<ColorRange> colorRange = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getColorMatrix.
	 */
	private PresetAttribute<ColorMatrix> colorMatrix = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getColorPrimaries.
	 */
	private PresetAttribute<ColorPrimaries> colorPrimaries = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getTransferCharacteristics.
	 */
	private PresetAttribute<ColorSpace> transferCharacteristics = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through cameraLut and getCameraLut.
	 */
	private PresetAttribute<LutOption> cameraLut = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through creativeLut and getCreativeLut.
	 */
	private PresetAttribute<LutOption> creativeLut = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getAtaDenoiseSettings.
	 */
	private PresetAttribute<AtaDenoiseSettings> ataDenoiseSettings = new PresetAttribute<>();
	/**
	 * Holds an OverlaySpec despite its name; read through getSharpen.
	 */
	private PresetAttribute<OverlaySpec> sharpen = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getDenoiseSettings.
	 */
	private PresetAttribute<DenoiseSettings> denoiseSettings = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getCrop.
	 */
	private PresetAttribute<CropSettings> crop = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getNoise.
	 */
	private PresetAttribute<NoiseSettings> noise = new PresetAttribute<>();

	// audio
	private PresetAttribute<Boolean> audioEnabled = new PresetAttribute<>(true);
	/**
	 * Off by default; getSuppressAudio and audioSuppress share it.
	 */
	private PresetAttribute<Boolean> suppressAudio = new PresetAttribute<>(false);
	/**
	 * Off by default; getCopyAudioStream, isAudioCopy and audioCopy share it.
	 */
	private PresetAttribute<Boolean> copyAudioStream = new PresetAttribute<>(false);
	/**
	 * Off by default; read through isKeepStereo.
	 */
	private PresetAttribute<Boolean> keepStereo = new PresetAttribute<>(false);
	/**
	 * Off by default; read through getReplacePcmCodec.
	 */
	private PresetAttribute<Boolean> replacePcmCodec = new PresetAttribute<>(false);
	/**
	 * Starts with no value given; audioEncoder, getAudioEncoder and getAudioStream all lead here.
	 */
	private PresetAttribute<AudioStream> audioEncoder = new PresetAttribute<>();
	/**
	 * Starts with no value given; audioBitrate, audioBitRate and getAudioBitrate all lead here.
	 */
	private PresetAttribute<Integer> audioBitrate = new PresetAttribute<>();
	/**
	 * Starts at SampleRateOption.LIKE_SOURCE; read through sampleRate and getAudioSampleRate.
	 */
	private PresetAttribute<SampleRateOption> sampleRate = new PresetAttribute<>(SampleRateOption.LIKE_SOURCE);
	/**
	 * Starts with no value given; three accessors, including getChannelMappingOption, lead here.
	 */
	private PresetAttribute<AudioMappingMode> audioTrackHandling = new PresetAttribute<>();
	/**
	 * Starts with no value given; getAudioMapping, getCustomMapping and audioChannelMapping all
	 * lead here.
	 */
	private PresetAttribute<AudioMapping> audioMapping = new PresetAttribute<>();
	/**
	 * Starts with no value given; read through getAudioSpeedChangeHandling.
	 */
	private PresetAttribute<SpeedMode> audioSpeedChangeHandling = new PresetAttribute<>();

	/**
	 * Leaves name and id null; every attribute still gets its field initializer default.
	 */
	public Preset() {
	}

	/**
	 * Sets only the name; copy() relies on this to get fresh default attributes before overwriting
	 * them.
	 */
	public Preset(String name) {
		this.name = name;
	}

	/**
	 * Every attribute is copied (the values are shared, see PresetAttribute.copy), so changing a
	 * setting of the copy leaves this preset alone.
	 */
	public Preset copy() {
		// The field initializers give the new preset its own default objects, so any field the
		// loop below skips keeps a default rather than this preset's object.
		Preset copy = new Preset(name);
		copy.id = id;
		copy.experimental = experimental;
		copy.builtIn = builtIn;
		copy.userGenerated = userGenerated;
		copy.flag = flag;
		// Fresh EnumSets, so adding a category or media type to the copy leaves this preset's sets
		// unchanged.
		copy.categories = EnumSet.noneOf(MimeType.Category.class);
		copy.categories.addAll(categories);
		copy.mediaTypes = EnumSet.noneOf(MediaType.class);
		copy.mediaTypes.addAll(mediaTypes);
		// A new list, so adding to or removing from the copy's options does not change this list,
		// though the option objects themselves are the same ones.
		copy.muxerOptions = new ArrayList<>(muxerOptions);
		try {
			// Preset itself is the caller, so reflection may write its private fields without
			// setAccessible; only fields whose declared type is PresetAttribute or a subtype are
			// taken.
			for (Field field : Preset.class.getDeclaredFields()) {
				if (PresetAttribute.class.isAssignableFrom(field.getType())) {
					field.set(copy, ((PresetAttribute<?>) field.get(this)).copy());
				}
			}
		} catch (IllegalAccessException e) {
			// Reaching this would mean the field access was refused; it becomes unchecked so
			// copy() declares no checked exception.
			throw new IllegalStateException(e);
		}
		// Runs after the loop, so even if the loop set size, this duplicate replaces it.
		copy.size = size.duplicate();
		return copy;
	}

	/**
	 * Plain id accessors with no checks; null is accepted.
	 */
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	@Override
	public String getName() { return name; }
	/**
	 * Also changes what toString() returns.
	 */
	public void setName(String name) { this.name = name; }
	public boolean isExperimental() { return experimental; }
	public boolean isBuiltIn() { return builtIn; }
	public boolean isUserGenerated() { return userGenerated; }
	public void setUserGenerated(boolean userGenerated) { this.userGenerated = userGenerated; }
	public void setFlag(boolean flag) { this.flag = flag; }
	/**
	 * Varargs are gathered into a new EnumSet, so duplicates collapse and calling with no
	 * arguments clears the categories.
	 */
	public void setCategories(MimeType.Category... categories) { this.categories = EnumSet.noneOf(MimeType.Category.class); Collections.addAll(this.categories, categories); }
	/**
	 * Works like setCategories: a new EnumSet each call, duplicates merged, no arguments giving an
	 * empty set.
	 */
	public void setMediaTypes(MediaType... mediaTypes) { this.mediaTypes = EnumSet.noneOf(MediaType.class); Collections.addAll(this.mediaTypes, mediaTypes); }
	public List<MuxerOption> getMuxerOptions() { return muxerOptions; }
	/**
	 * Stores a copy of the given list, so later changes to the caller's list are not seen here.
	 */
	public void setMuxerOptions(List<MuxerOption> muxerOptions) { this.muxerOptions = new ArrayList<>(muxerOptions); }

	/**
	 * Three names, one attribute: setting the value through muxer() is seen through getMuxer() and
	 * getContainerOption().
	 */
	public PresetAttribute<MediaOption> muxer() { return muxer; }
	public PresetAttribute<MediaOption> getMuxer() { return muxer; }
	public PresetAttribute<MediaOption> getContainerOption() { return muxer; }
	public PresetAttribute<String> getOutputFileExtension() { return outputFileExtension; }
	public PresetAttribute<String> containerExtension() { return outputFileExtension; }
	public PresetAttribute<Boolean> fastStart() { return fastStart; }
	public PresetAttribute<Boolean> getFastStart() { return fastStart; }
	public PresetAttribute<Boolean> useFastStart() { return fastStart; }
	public PresetAttribute<EncoderEngine> engine() { return engine; }
	public PresetAttribute<EncoderEngine> getEngine() { return engine; }
	public PresetAttribute<String> getFileNamingExpression() { return fileNamingExpression; }
	public PresetAttribute<String> outputFilename() { return fileNamingExpression; }
	public PresetAttribute<String> getOutputDir() { return outputDir; }
	public PresetAttribute<String> outputUri() { return outputDir; }
	public PresetAttribute<String> originPath() { return originPath; }
	public PresetAttribute<String> originUri() { return originUri; }
	public PresetAttribute<Boolean> getKeepSourceFileTimestamps() { return keepSourceFileTimestamps; }
	public PresetAttribute<Boolean> getIncludeXmp() { return includeXmp; }
	public PresetAttribute<Boolean> getSkipExisting() { return skipExisting; }
	/**
	 * Returns the attribute itself despite the is prefix, the same object as getSkipExisting.
	 */
	public PresetAttribute<Boolean> isSkipExisting() { return skipExisting; }
	public PresetAttribute<Boolean> getSmartProxy() { return smartProxy; }
	public PresetAttribute<Boolean> visible() { return visible; }
	public PresetAttribute<Boolean> remux() { return remux; }
	public PresetAttribute<Boolean> lossless() { return lossless; }
	public PresetAttribute<Boolean> writeDataTrack() { return writeDataTrack; }
	public PresetAttribute<Boolean> writeTimecode() { return writeTimecode; }
	public PresetAttribute<Boolean> writeUserData() { return writeUserData; }
	public PresetAttribute<Integer> getNumThreads() { return numThreads; }
	public PresetAttribute<Integer> getProgressInterval() { return progressInterval; }

	public PresetAttribute<TrimMode> getTrim() { return trim; }
	public PresetAttribute<TrimMode> getTrimMode() { return trim; }
	public PresetAttribute<TrimMode> trimMode() { return trim; }
	public PresetAttribute<RationalTime> getHandle() { return handle; }
	public PresetAttribute<RationalTime> getTrimDuration() { return trimDuration; }
	public PresetAttribute<RationalTime> getRangeOffset() { return rangeOffset; }
	public PresetAttribute<TimestampMode> getTimecodeHandling() { return timecodeHandling; }
	public PresetAttribute<TimestampMode> getTimestampMode() { return timecodeHandling; }
	public PresetAttribute<String> getOverrideTimecode() { return overrideTimecode; }
	public PresetAttribute<String> getTimestampOverride() { return overrideTimecode; }
	public PresetAttribute<OverlayTimeCodeSettings> getOverlayTimecode() { return overlayTimecode; }
	public PresetAttribute<OverlaySettings> getOverlay() { return overlay; }
	public PresetAttribute<RatePair> getFadeInOut() { return fadeInOut; }

	public PresetAttribute<Boolean> videoEnabled() { return videoEnabled; }
	public PresetAttribute<Boolean> getSuppressVideo() { return suppressVideo; }
	public PresetAttribute<Boolean> videoSuppress() { return suppressVideo; }
	public PresetAttribute<Boolean> getCopyVideoStream() { return copyVideoStream; }
	/**
	 * isVideoCopy, videoCopy, streamCopy and isPassthrough all return copyVideoStream.
	 */
	public PresetAttribute<Boolean> isVideoCopy() { return copyVideoStream; }
	public PresetAttribute<Boolean> videoCopy() { return copyVideoStream; }
	public PresetAttribute<Boolean> streamCopy() { return copyVideoStream; }
	public PresetAttribute<Boolean> isPassthrough() { return copyVideoStream; }
	public PresetAttribute<Boolean> isConform() { return conform; }
	public PresetAttribute<VideoEncoder> videoEncoder() { return videoEncoder; }
	public PresetAttribute<VideoEncoder> getVideoEncoder() { return videoEncoder; }
	public PresetAttribute<String> encoderPreset() { return encoderPreset; }
	public PresetAttribute<String> videoPreset() { return encoderPreset; }
	public PresetAttribute<String> getPreset() { return encoderPreset; }
	public PresetAttribute<de.lanteno.media.av.Named2> profile() { return videoProfile; }
	public PresetAttribute<de.lanteno.media.av.Named2> getProfile() { return videoProfile; }
	public PresetAttribute<de.lanteno.media.av.Named2> getVideoProfile() { return videoProfile; }
	public PresetAttribute<Labeled> level() { return videoLevel; }
	public PresetAttribute<Labeled> getVideoLevel() { return videoLevel; }
	public PresetAttribute<String> codecTag() { return videoFourcc; }
	public PresetAttribute<String> getVideoFourcc() { return videoFourcc; }
	public PresetAttribute<String> getFourCcOverride() { return videoFourcc; }
	public PresetAttribute<PixelFormat> pixelFormat() { return pixelFormat; }
	public PresetAttribute<PixelFormat> getPixelFormat() { return pixelFormat; }
	public PresetAttribute<VideoQualityMode> rateControl() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> getRateControl() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> getVideoQualityMode() { return videoQualityMode; }
	public PresetAttribute<Integer> qualityFactor() { return videoQuality; }
	public PresetAttribute<Integer> videoQuality() { return videoQuality; }
	public PresetAttribute<Integer> getVideoQuality() { return videoQuality; }
	public PresetAttribute<Integer> videoBitrate() { return videoBitrate; }
	public PresetAttribute<Integer> videoBitRate() { return videoBitrate; }
	public PresetAttribute<Integer> getVideoBitrate() { return videoBitrate; }
	public PresetAttribute<Integer> getAverageVideoBitrate() { return videoBitrate; }
	public PresetAttribute<Integer> minBitrate() { return minVideoBitrate; }
	public PresetAttribute<Integer> getMinVideoBitrate() { return minVideoBitrate; }
	public PresetAttribute<Integer> maxBitrate() { return maxVideoBitrate; }
	public PresetAttribute<Integer> getMaxVideoBitrate() { return maxVideoBitrate; }
	public PresetAttribute<Integer> bufferSize() { return vbvBufferSize; }
	public PresetAttribute<Integer> getVbvBufferSize() { return vbvBufferSize; }
	public PresetAttribute<Integer> gopSize() { return gopSize; }
	public PresetAttribute<Integer> getGopSize() { return gopSize; }
	public PresetAttribute<Integer> keyframeInterval() { return keyframeInterval; }
	public PresetAttribute<Integer> maxKeyframeInterval() { return maxKeyframeInterval; }
	public PresetAttribute<Integer> bFrames() { return numBFrames; }
	public PresetAttribute<Integer> getNumBFrames() { return numBFrames; }
	public PresetAttribute<Integer> referenceFrames() { return referenceFrames; }
	public PresetAttribute<Integer> slices() { return slices; }
	public PresetAttribute<Integer> getIntraDcPrecision() { return intraDcPrecision; }
	public PresetAttribute<Integer> getMaxQuantizerDiff() { return maxQuantizerDiff; }
	public PresetAttribute<Integer> getMaxQuantizerScale() { return maxQuantizerScale; }
	public PresetAttribute<Integer> getMinQuantizerScale() { return minQuantizerScale; }
	public PresetAttribute<Boolean> getUseClosedGop() { return useClosedGop; }
	public PresetAttribute<Boolean> getIFramesOnly() { return iFramesOnly; }
	public PresetAttribute<Boolean> getStrictlyEnforceGopSize() { return strictlyEnforceGopSize; }
	public PresetAttribute<Boolean> getUseIntraVlcTable() { return useIntraVlcTable; }
	public PresetAttribute<Boolean> getUseNonlinearQuantizer() { return useNonlinearQuantizer; }
	/**
	 * size, resolution and getSize return the same ResolutionAttribute; no setter replaces it, so
	 * changes go through the returned object.
	 */
	public ResolutionAttribute size() { return size; }
	public ResolutionAttribute resolution() { return size; }
	public ResolutionAttribute getSize() { return size; }
	public PresetAttribute<Boolean> keepDimensions() { return keepDimensions; }
	public PresetAttribute<Boolean> isFixedSize() { return fixedSize; }
	public PresetAttribute<ScaleMode> scaleMode() { return scaleMode; }
	public PresetAttribute<ScaleMode> getScaleMode() { return scaleMode; }
	public PresetAttribute<OverlaySpec> getSharpen() { return sharpen; }
	/**
	 * Four aliases for one AspectRatioSetting, including displayAspectRatio.
	 */
	public AspectRatioSetting aspectRatio() { return aspectRatio; }
	public AspectRatioSetting getAspectRatio() { return aspectRatio; }
	public AspectRatioSetting getAspectRatioSetting() { return aspectRatio; }
	public AspectRatioSetting displayAspectRatio() { return aspectRatio; }
	public FrameRateSetting frameRate() { return frameRate; }
	public FrameRateSetting getFrameRate() { return frameRate; }
	public PresetAttribute<FrameRateConversion> frameRateConversion() { return frameRateConversion; }
	public PresetAttribute<FrameRateConversion> getFrameRateConversion() { return frameRateConversion; }
	public PresetAttribute<FrameRateConversion> getFrameRateChangeHandling() { return frameRateConversion; }
	public PresetAttribute<ScanTypeOption> scanType() { return scanType; }
	public PresetAttribute<ScanTypeOption> getScanTypeOverride() { return scanType; }
	public PresetAttribute<ScanTypeOption> getScanType() { return scanType; }
	public PresetAttribute<Rotation> rotation() { return rotation; }
	public PresetAttribute<Rotation> getRotation() { return rotation; }
	public PresetAttribute<ColorRange> getColorRange() { return colorRange; }
	public PresetAttribute<ColorMatrix> getColorMatrix() { return colorMatrix; }
	public PresetAttribute<ColorPrimaries> getColorPrimaries() { return colorPrimaries; }
	public PresetAttribute<ColorSpace> getTransferCharacteristics() { return transferCharacteristics; }
	public PresetAttribute<LutOption> cameraLut() { return cameraLut; }
	public PresetAttribute<LutOption> getCameraLut() { return cameraLut; }
	public PresetAttribute<LutOption> creativeLut() { return creativeLut; }
	public PresetAttribute<LutOption> getCreativeLut() { return creativeLut; }
	public PresetAttribute<AtaDenoiseSettings> getAtaDenoiseSettings() { return ataDenoiseSettings; }
	public PresetAttribute<DenoiseSettings> getDenoiseSettings() { return denoiseSettings; }
	public PresetAttribute<CropSettings> getCrop() { return crop; }
	public PresetAttribute<NoiseSettings> getNoise() { return noise; }

	public PresetAttribute<Boolean> audioEnabled() { return audioEnabled; }
	public PresetAttribute<Boolean> getSuppressAudio() { return suppressAudio; }
	public PresetAttribute<Boolean> audioSuppress() { return suppressAudio; }
	public PresetAttribute<Boolean> getCopyAudioStream() { return copyAudioStream; }
	public PresetAttribute<Boolean> isAudioCopy() { return copyAudioStream; }
	public PresetAttribute<Boolean> audioCopy() { return copyAudioStream; }
	public PresetAttribute<Boolean> isKeepStereo() { return keepStereo; }
	public PresetAttribute<Boolean> getReplacePcmCodec() { return replacePcmCodec; }
	public PresetAttribute<AudioStream> audioEncoder() { return audioEncoder; }
	public PresetAttribute<AudioStream> getAudioEncoder() { return audioEncoder; }
	public PresetAttribute<AudioStream> getAudioStream() { return audioEncoder; }
	public PresetAttribute<Integer> audioBitrate() { return audioBitrate; }
	public PresetAttribute<Integer> audioBitRate() { return audioBitrate; }
	public PresetAttribute<Integer> getAudioBitrate() { return audioBitrate; }
	public PresetAttribute<SampleRateOption> sampleRate() { return sampleRate; }
	public PresetAttribute<SampleRateOption> getAudioSampleRate() { return sampleRate; }
	public PresetAttribute<AudioMappingMode> audioTrackHandling() { return audioTrackHandling; }
	public PresetAttribute<AudioMappingMode> getAudioTrackHandling() { return audioTrackHandling; }
	public PresetAttribute<AudioMappingMode> getChannelMappingOption() { return audioTrackHandling; }
	public PresetAttribute<AudioMapping> getAudioMapping() { return audioMapping; }
	public PresetAttribute<AudioMapping> getCustomMapping() { return audioMapping; }
	public PresetAttribute<AudioMapping> audioChannelMapping() { return audioMapping; }
	public PresetAttribute<SpeedMode> getAudioSpeedChangeHandling() { return audioSpeedChangeHandling; }

	/**
	 * Gives the name only, so two presets with the same name print alike and a nameless preset
	 * prints null.
	 */
	@Override
	public String toString() {
		return name;
	}
}
