/*
 * Keeps one transcoding preset as plain identity fields plus one PresetAttribute per setting. Each
 * attribute is created with its default when the preset is built. The accessor methods hand out
 * the attribute objects themselves, so callers read and change settings through them, and every
 * alias of a setting sees the same change. copy builds an independent preset by duplicating each
 * PresetAttribute-typed field through reflection, then gives the copy a muxer listener bound to
 * it. isValid checks for a muxer and the needed encoders, and forQuality and toQscale convert
 * between a fractional quality, the 1..100 quality scale and the encoder's quantizer scale.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.base.Named2;
import de.lanteno.content.MediaType;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.transcoding.CropSettings;
import de.lanteno.media.components.transcoding.NoiseSettings;
import de.lanteno.media.components.transcoding.RatePair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A named set of transcoding settings: output container (muxer), video and audio encoders and
 * their parameters, filters, timing and naming. Each setting is a {@link PresetAttribute} that
 * holds its value and whether the user may edit it. Callers name several settings in more than
 * one way; each such setting is one attribute, returned by each of its names.
 */
public class Preset implements Named2 {

	/**
	 * Identity fields that are not PresetAttributes are skipped by the reflective loop in copy, so
	 * copy sets each of them by hand. Any new field of this kind must be added there too.
	 */
	private String id;
	private String name;
	private boolean experimental;
	private boolean alwaysAdded;
	/**
	 * setMuxerOptions and copy each replace this with a new ArrayList, so neither aliases the
	 * caller's or the other preset's list. muxerOptions() still returns this live list.
	 */
	private List<MuxerOption> muxerOptions = new ArrayList<>();
	/**
	 * Starts as an EnumSet holding VIDEO. getMediaTypes copies it with EnumSet.copyOf, which
	 * accepts an EnumSet even when it is empty.
	 */
	private PresetAttribute<Set<MediaType>> mediaTypes = new PresetAttribute<>(EnumSet.of(MediaType.VIDEO));

	/** Shown in menus while true (EnabledPredicate). */
	boolean enabled = true;

	/** Extension of the output files; the muxer's first name when none is set. */
	PresetAttribute<String> outputName = new PresetAttribute<>();

	// container
	private PresetAttribute<MediaOption> muxer = new DefaultOutputNameListener(this);
	/** Name template of the output files ({basename}, {index}, …); none keeps the source's name. */
	private PresetAttribute<String> fileName = new PresetAttribute<>();
	/**
	 * The Boolean attributes start as false rather than null.
	 */
	private PresetAttribute<Boolean> fastStart = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> chapters = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> keepTimestamps = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> writeXmp = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> rewrap = new PresetAttribute<>(false);
	/**
	 * getEngine returns this same attribute.
	 */
	private PresetAttribute<EncoderEngine> encoderEngine = new PresetAttribute<>(EncoderEngine.PIPELINE);
	private PresetAttribute<Integer> threadCount = new PresetAttribute<>(0);
	private PresetAttribute<String> targetFolder = new PresetAttribute<>();

	// timing
	private PresetAttribute<LimitMode> limitMode = new PresetAttribute<>(LimitMode.NONE);
	private PresetAttribute<LimitMode> handlesMode = new PresetAttribute<>(LimitMode.NONE);
	private PresetAttribute<TimeValue> handles = new PresetAttribute<>();
	private PresetAttribute<TimeValue> trimRange = new PresetAttribute<>();
	private PresetAttribute<TimeValue> frameOffset = new PresetAttribute<>();
	private PresetAttribute<TimestampMode> timestampMode = new PresetAttribute<>(TimestampMode.KEEP_IF_POSSIBLE);
	private PresetAttribute<String> timecode = new PresetAttribute<>();
	private PresetAttribute<OverlayTimeCodeSettings> timecodeOverlay = new PresetAttribute<>();
	private PresetAttribute<OverlaySettings> overlay = new PresetAttribute<>();

	// video
	private PresetAttribute<Boolean> videoDisabled = new PresetAttribute<>(false);
	/**
	 * copyVideo and videoDisabled must hold non-null values because isValid unboxes them to
	 * boolean. A null value would throw a NullPointerException there.
	 */
	private PresetAttribute<Boolean> copyVideo = new PresetAttribute<>(false);
	private PresetAttribute<VideoEncoder> videoEncoder = new PresetAttribute<>();
	private PresetAttribute<String> encoderPreset = new PresetAttribute<>();
	private PresetAttribute<Object> profile = new PresetAttribute<>();
	private PresetAttribute<Object> level = new PresetAttribute<>();
	private PresetAttribute<String> codecTag = new PresetAttribute<>();
	private PresetAttribute<PixelFormat> pixelFormat = new PresetAttribute<>();
	/**
	 * forQuality sets this mode explicitly, even though it is already the default.
	 */
	private PresetAttribute<VideoQualityMode> videoQualityMode = new PresetAttribute<>(VideoQualityMode.QUALITY_BASED);
	/** Never null: the quality slider and the encoder's qscale read it in quality-based mode. */
	private PresetAttribute<Integer> videoQuality = new PresetAttribute<>(100);
	private PresetAttribute<Integer> videoBitrate = new PresetAttribute<>();
	private PresetAttribute<Integer> minBitrate = new PresetAttribute<>();
	private PresetAttribute<Integer> maxBitrate = new PresetAttribute<>();
	private PresetAttribute<Integer> bufferSize = new PresetAttribute<>();
	private PresetAttribute<Integer> gopSize = new PresetAttribute<>();
	private PresetAttribute<Integer> bFrames = new PresetAttribute<>();
	private PresetAttribute<Integer> qMin = new PresetAttribute<>();
	private PresetAttribute<Integer> qMax = new PresetAttribute<>();
	private PresetAttribute<Integer> qdiff = new PresetAttribute<>();
	private PresetAttribute<Integer> lMin = new PresetAttribute<>();
	private PresetAttribute<Integer> dcPrecision = new PresetAttribute<>();
	private PresetAttribute<Boolean> closedGop = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> strictGop = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> singleGop = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> intraVlc = new PresetAttribute<>(false);
	private PresetAttribute<Boolean> nonLinearQuant = new PresetAttribute<>(false);
	/**
	 * resolution, aspectRatio and frameRate are declared with their own types. copy duplicates
	 * them only if those types are PresetAttribute or a subtype, because the loop tests each
	 * field's declared type.
	 */
	private ResolutionAttribute resolution = new ResolutionAttribute();
	private PresetAttribute<ScaleMode> boxFit = new PresetAttribute<>(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
	private AspectRatioSetting aspectRatio = new AspectRatioSetting();
	private FrameRateSetting frameRate = new FrameRateSetting();
	private PresetAttribute<FrameConversionMode> frameConversionMode = new PresetAttribute<>(FrameConversionMode.AUTOMATIC);
	private PresetAttribute<ScanTypeOption> scanType = new PresetAttribute<>(ScanTypeOption.LIKE_SOURCE);
	private PresetAttribute<InterpolationMode> interpolationMode = new PresetAttribute<>();
	private PresetAttribute<Rotation> rotation = new PresetAttribute<>(Rotation.KEEP_ORIENTATION);
	private PresetAttribute<Boolean> defaultColorSpace = new PresetAttribute<>(false);
	private PresetAttribute<ColorMatrix> colorMatrix = new PresetAttribute<>();
	private PresetAttribute<ColorPrimaries> colorPrimaries = new PresetAttribute<>();
	private PresetAttribute<ColorRange2> colorRange = new PresetAttribute<>();
	private PresetAttribute<ColorSpace> transferCharacteristics = new PresetAttribute<>();
	private PresetAttribute<LutOption> cameraLut = new PresetAttribute<>();
	private PresetAttribute<LutOption> creativeLut = new PresetAttribute<>();
	private PresetAttribute<AtaDenoiseSettings> ataDenoise = new PresetAttribute<>();
	/** The unsharp kernel; null means no sharpening. */
	private PresetAttribute<OverlaySpec> unsharp = new PresetAttribute<>();
	private PresetAttribute<CropSettings> cropSettings = new PresetAttribute<>();
	private PresetAttribute<NoiseSettings> noiseSettings = new PresetAttribute<>();
	/** Fade-in and fade-out lengths; either may be null. */
	private PresetAttribute<RatePair> fade = new PresetAttribute<>();

	// audio
	private PresetAttribute<Boolean> audioDisabled = new PresetAttribute<>(false);
	/**
	 * Checked by isValid together with audioDisabled, so it must stay non-null.
	 */
	private PresetAttribute<Boolean> copyAudio = new PresetAttribute<>(false);
	private PresetAttribute<AudioStream> audioEncoder = new PresetAttribute<>();
	private PresetAttribute<Integer> audioBitrate = new PresetAttribute<>();
	private PresetAttribute<SampleRateOption> audioSampleRate = new PresetAttribute<>(SampleRateOption.LIKE_SOURCE);
	/**
	 * ChannelCountOption.resolve returns the source count unchanged. With this default, a source
	 * with 6 channels gives 6 output channels.
	 */
	private PresetAttribute<ChannelCountOption> audioChannels = new PresetAttribute<>(ChannelCountOption.LIKE_SOURCE);
	private PresetAttribute<ChannelMapping> channelMapping = new PresetAttribute<>(ChannelMapping.KEEP_LAYOUT);
	/** The channel routing when channelMapping asks for a custom one; null means its default. */
	private PresetAttribute<AudioMapping> audioMapping = new PresetAttribute<>();
	private PresetAttribute<Boolean> mapAudioLayouts = new PresetAttribute<>(false);
	private PresetAttribute<SpeedChangeMode> speedChangeMode = new PresetAttribute<>(SpeedChangeMode.CHANGE_SPEED);

	/**
	 * Leaves name null, so getName and toString return null until setName is called. forQuality
	 * starts from this constructor.
	 */
	public Preset() {
	}

	public Preset(String name) {
		this.name = name;
	}

	/**
	 * A JPEG-style still preset: quality-based video at the given quality, a fraction of 1.
	 */
	public static Preset forQuality(float quality) {
		Preset preset = new Preset();
		preset.videoQualityMode.setValue(VideoQualityMode.QUALITY_BASED);
		// Scales to the 1..100 range and then clamps. For example, 0.854 gives 85.4, which rounds
		// to 85; 0 gives 1; and 1.2 gives 120, which is cut to 100.
		preset.videoQuality.setValue(Math.max(1, Math.min(100, Math.round(quality * 100))));
		return preset;
	}

	/**
	 * Maps a quality of 1 (worst) .. 100 (best) to the encoder's quantizer scale 31 (worst) .. 1 (best).
	 */
	public static double toQscale(int quality) {
		// The mapping is linear after clamping. Quality 100 gives 1, quality 1 gives 1 + 99 * 30 /
		// 99.0 = 31, and quality 50 gives 1 + 1500 / 99.0, about 16.15. The divisor is a double,
		// so the fraction is kept, and inputs such as 0 or 150 map like 1 and 100.
		return 1 + (100 - Math.max(1, Math.min(100, quality))) * 30 / 99.0;
	}

	/**
	 * Every attribute is copied (the values are shared, see PresetAttribute.copy), so changing a
	 * setting of the copy leaves this preset alone.
	 */
	public Preset copy() {
		// The name goes in through the constructor. id, experimental, alwaysAdded and enabled are
		// copied by hand because they are not PresetAttributes.
		Preset copy = new Preset(name);
		copy.id = id;
		copy.experimental = experimental;
		copy.alwaysAdded = alwaysAdded;
		copy.enabled = enabled;
		// Creates a new list that holds the same MuxerOption elements. Adding to or removing from
		// either preset's list leaves the other unchanged.
		copy.muxerOptions = new ArrayList<>(muxerOptions);
		try {
			// getDeclaredFields returns only Preset's own fields. Each field whose declared type
			// is PresetAttribute or a subtype receives duplicate() of this preset's attribute.
			// Reading and writing the private fields needs no setAccessible, because the calls
			// come from Preset itself.
			for (Field field : Preset.class.getDeclaredFields()) {
				if (PresetAttribute.class.isAssignableFrom(field.getType())) {
					field.set(copy, ((PresetAttribute<?>) field.get(this)).duplicate());
				}
			}
		} catch (IllegalAccessException e) {
			// IllegalAccessException is checked, so it is wrapped in an unchecked exception, and
			// copy needs no throws clause.
			throw new IllegalStateException(e);
		}
		// the muxer attribute names the output of the preset it belongs to
		DefaultOutputNameListener copiedMuxer = new DefaultOutputNameListener(copy);
		// The loop has already stored a duplicate of muxer in copy.muxer. That duplicate is
		// replaced here by a listener built for copy, and since the listener is new, the editable
		// flag has to be carried over by hand.
		copiedMuxer.setEditable(muxer.isEditable());
		copy.muxer = copiedMuxer;
		// A null muxer value is not passed to setValue, so the new listener keeps its state from
		// construction.
		if (muxer.getValue() != null) {
			copy.muxer.setValue(muxer.getValue());
		}
		return copy;
	}

	/**
	 * A preset can run once it has a container and an encoder for each kind of stream it keeps.
	 */
	public boolean isValid() {
		// For example, a preset with a muxer set, video copied and audio disabled is valid without
		// any encoder. Without a muxer, no preset is valid.
		return muxer.getValue() != null
				&& (videoDisabled.getValue() || copyVideo.getValue() || videoEncoder.getValue() != null)
				&& (audioDisabled.getValue() || copyAudio.getValue() || audioEncoder.getValue() != null);
	}

	/**
	 * Delegates to isValid, so the two always agree.
	 */
	public boolean isReady() {
		return isValid();
	}

	/** The kinds of clips the preset converts (the Convert menus enable it for them); video clips unless set. */
	public Set<MediaType> getMediaTypes() {
		// Returns a new EnumSet, so changing the result leaves the preset's own set alone.
		return EnumSet.copyOf(mediaTypes.getValue());
	}

	/** Sets the kinds of clips the preset converts (an audio preset takes video clips too and drops their video). */
	public void setMediaTypes(MediaType... mediaTypes) {
		// Needs at least one type. With no arguments, EnumSet.copyOf receives an empty list that
		// is not an EnumSet and throws IllegalArgumentException. Repeated types collapse into one
		// entry.
		this.mediaTypes.setValue(EnumSet.copyOf(Arrays.asList(mediaTypes)));
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	@Override
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isExperimental() { return experimental; }
	public void setExperimental(boolean experimental) { this.experimental = experimental; }
	public boolean isAlwaysAdded() { return alwaysAdded; }
	public void setAlwaysAdded(boolean alwaysAdded) { this.alwaysAdded = alwaysAdded; }
	/**
	 * Returns the live list, not a copy. Changes made through it reach this preset but do not
	 * touch the muxer attribute.
	 */
	public List<MuxerOption> muxerOptions() { return muxerOptions; }
	/** The first option is the preset's muxer unless one is set. */
	public void setMuxerOptions(List<MuxerOption> muxerOptions) {
		this.muxerOptions = new ArrayList<>(muxerOptions);
		// A muxer that is already set takes precedence. When none is set, the first option's muxer
		// becomes the muxer, and an empty list leaves it null.
		if (muxer.getValue() == null && !muxerOptions.isEmpty()) {
			muxer.setValue(muxerOptions.get(0).getMuxer());
		}
	}

	/**
	 * Returns the file name template attribute under the name getNameSource.
	 */
	public PresetAttribute<String> getNameSource() { return fileName; }

	/**
	 * muxer, codecDescriptor, outputFormat, muxerDescriptor and getMuxer all return one field, so
	 * a value set through any of these names is read through all of them. After copy, each returns
	 * the copy's rebound listener.
	 */
	public PresetAttribute<MediaOption> muxer() { return muxer; }
	public PresetAttribute<MediaOption> codecDescriptor() { return muxer; }
	public PresetAttribute<MediaOption> outputFormat() { return muxer; }
	public PresetAttribute<MediaOption> muxerDescriptor() { return muxer; }
	public PresetAttribute<MediaOption> getMuxer() { return muxer; }
	/**
	 * fileExtension returns outputName, the package-private attribute declared above.
	 */
	public PresetAttribute<String> fileExtension() { return outputName; }
	/**
	 * These four names all return the single fastStart attribute.
	 */
	public PresetAttribute<Boolean> fastStart() { return fastStart; }
	public PresetAttribute<Boolean> faststart() { return fastStart; }
	public PresetAttribute<Boolean> useFastStart() { return fastStart; }
	public PresetAttribute<Boolean> streamable() { return fastStart; }
	public PresetAttribute<Boolean> chapters() { return chapters; }
	public PresetAttribute<Boolean> keepTimestamps() { return keepTimestamps; }
	public PresetAttribute<Boolean> writeXmp() { return writeXmp; }
	public PresetAttribute<Boolean> rewrap() { return rewrap; }
	public PresetAttribute<EncoderEngine> encoderEngine() { return encoderEngine; }
	public PresetAttribute<EncoderEngine> getEngine() { return encoderEngine; }
	public PresetAttribute<Integer> threadCount() { return threadCount; }
	public PresetAttribute<String> targetFolder() { return targetFolder; }

	/**
	 * limitMode and trimMode return one attribute. handlesMode is a separate attribute with the
	 * same NONE default.
	 */
	public PresetAttribute<LimitMode> limitMode() { return limitMode; }
	public PresetAttribute<LimitMode> trimMode() { return limitMode; }
	public PresetAttribute<LimitMode> handlesMode() { return handlesMode; }
	public PresetAttribute<TimeValue> handles() { return handles; }
	/**
	 * getTrimRange returns trimRange, which has no other name.
	 */
	public PresetAttribute<TimeValue> getTrimRange() { return trimRange; }
	public PresetAttribute<TimeValue> frameOffset() { return frameOffset; }
	/**
	 * timestampMode and timecodeMode share one attribute. timecode, timecodeOverride and
	 * timecodeStart share the String timecode attribute.
	 */
	public PresetAttribute<TimestampMode> timestampMode() { return timestampMode; }
	public PresetAttribute<TimestampMode> timecodeMode() { return timestampMode; }
	public PresetAttribute<String> timecode() { return timecode; }
	public PresetAttribute<String> timecodeOverride() { return timecode; }
	public PresetAttribute<String> timecodeStart() { return timecode; }
	/**
	 * Both names return the single timecode overlay attribute.
	 */
	public PresetAttribute<OverlayTimeCodeSettings> overlayTimecode() { return timecodeOverlay; }
	public PresetAttribute<OverlayTimeCodeSettings> timecodeOverlay() { return timecodeOverlay; }
	public PresetAttribute<OverlaySettings> overlay() { return overlay; }
	public PresetAttribute<OverlaySettings> overlaySettings() { return overlay; }

	/**
	 * These five names return videoDisabled, and audioOnly further down returns it too.
	 */
	public PresetAttribute<Boolean> disableVideo() { return videoDisabled; }
	public PresetAttribute<Boolean> discardVideo() { return videoDisabled; }
	public PresetAttribute<Boolean> dropVideo() { return videoDisabled; }
	public PresetAttribute<Boolean> videoDisabled() { return videoDisabled; }
	public PresetAttribute<Boolean> isVideoDisabled() { return videoDisabled; }
	/**
	 * copyVideo, videoPassthrough and streamCopy return one attribute, which isValid treats as
	 * making a video encoder unnecessary.
	 */
	public PresetAttribute<Boolean> copyVideo() { return copyVideo; }
	public PresetAttribute<Boolean> videoPassthrough() { return copyVideo; }
	public PresetAttribute<Boolean> streamCopy() { return copyVideo; }
	public PresetAttribute<VideoEncoder> videoEncoder() { return videoEncoder; }
	public PresetAttribute<VideoEncoder> encoder() { return videoEncoder; }
	public PresetAttribute<String> encoderPreset() { return encoderPreset; }
	/**
	 * profile and level are typed Object, so any value can be set without a type check.
	 */
	public PresetAttribute<Object> profile() { return profile; }
	public PresetAttribute<Object> codecProfile() { return profile; }
	public PresetAttribute<Object> level() { return level; }
	public PresetAttribute<String> codecTag() { return codecTag; }
	public PresetAttribute<String> fourCc() { return codecTag; }
	public PresetAttribute<PixelFormat> pixelFormat() { return pixelFormat; }
	/**
	 * These five names, including bitrateMode, all return the single video quality mode attribute.
	 */
	public PresetAttribute<VideoQualityMode> videoQualityMode() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> qualityControl() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> qualityMode() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> getQualityMode() { return videoQualityMode; }
	public PresetAttribute<VideoQualityMode> bitrateMode() { return videoQualityMode; }
	public PresetAttribute<Integer> videoQuality() { return videoQuality; }
	public PresetAttribute<Integer> quality() { return videoQuality; }
	/**
	 * These four names return videoBitrate. minBitrate and maxBitrate are separate attributes.
	 */
	public PresetAttribute<Integer> videoBitrate() { return videoBitrate; }
	public PresetAttribute<Integer> bitrate() { return videoBitrate; }
	public PresetAttribute<Integer> bitRate() { return videoBitrate; }
	public PresetAttribute<Integer> getVideoBitrate() { return videoBitrate; }
	public PresetAttribute<Integer> minBitrate() { return minBitrate; }
	public PresetAttribute<Integer> minRate() { return minBitrate; }
	public PresetAttribute<Integer> maxBitrate() { return maxBitrate; }
	public PresetAttribute<Integer> maxRate() { return maxBitrate; }
	public PresetAttribute<Integer> bufferSize() { return bufferSize; }
	public PresetAttribute<Integer> gopSize() { return gopSize; }
	/**
	 * The lower-case names return the same attributes as their mixed-case forms.
	 */
	public PresetAttribute<Integer> bFrames() { return bFrames; }
	public PresetAttribute<Integer> bframes() { return bFrames; }
	public PresetAttribute<Integer> qMin() { return qMin; }
	public PresetAttribute<Integer> qmin() { return qMin; }
	public PresetAttribute<Integer> qMax() { return qMax; }
	public PresetAttribute<Integer> qmax() { return qMax; }
	public PresetAttribute<Integer> qdiff() { return qdiff; }
	public PresetAttribute<Integer> lMin() { return lMin; }
	public PresetAttribute<Integer> dcPrecision() { return dcPrecision; }
	public PresetAttribute<Boolean> closedGop() { return closedGop; }
	public PresetAttribute<Boolean> strictGop() { return strictGop; }
	public PresetAttribute<Boolean> singleGop() { return singleGop; }
	public PresetAttribute<Boolean> intraVlc() { return intraVlc; }
	public PresetAttribute<Boolean> nonLinearQuant() { return nonLinearQuant; }
	/**
	 * Both names return the same ResolutionAttribute.
	 */
	public ResolutionAttribute resolution() { return resolution; }
	public ResolutionAttribute resolutionOption() { return resolution; }
	public PresetAttribute<ScaleMode> boxFit() { return boxFit; }
	public PresetAttribute<ScaleMode> scaleMode() { return boxFit; }
	public AspectRatioSetting aspectRatio() { return aspectRatio; }
	public AspectRatioSetting aspectRatioOption() { return aspectRatio; }
	/**
	 * pixelAspectRatio returns the same AspectRatioSetting as aspectRatio.
	 */
	public AspectRatioSetting pixelAspectRatio() { return aspectRatio; }
	public FrameRateSetting frameRate() { return frameRate; }
	public FrameRateSetting frameRateOption() { return frameRate; }
	/**
	 * These three names return the single frame conversion mode attribute.
	 */
	public PresetAttribute<FrameConversionMode> frameConversionMode() { return frameConversionMode; }
	public PresetAttribute<FrameConversionMode> frameConversion() { return frameConversionMode; }
	public PresetAttribute<FrameConversionMode> frameRateHandling() { return frameConversionMode; }
	/**
	 * scanType, scanTypeOption and fieldOrder share one attribute, which defaults to LIKE_SOURCE.
	 */
	public PresetAttribute<ScanTypeOption> scanType() { return scanType; }
	public PresetAttribute<ScanTypeOption> scanTypeOption() { return scanType; }
	public PresetAttribute<ScanTypeOption> fieldOrder() { return scanType; }
	public PresetAttribute<InterpolationMode> interpolationMode() { return interpolationMode; }
	public PresetAttribute<Rotation> rotation() { return rotation; }
	public PresetAttribute<Boolean> defaultColorSpace() { return defaultColorSpace; }
	public PresetAttribute<ColorMatrix> colorMatrix() { return colorMatrix; }
	public PresetAttribute<ColorPrimaries> colorPrimaries() { return colorPrimaries; }
	public PresetAttribute<ColorRange2> colorRange() { return colorRange; }
	public PresetAttribute<ColorSpace> transferCharacteristics() { return transferCharacteristics; }
	/**
	 * There are three names each for cameraLut and creativeLut. The plural forms still return a
	 * single LutOption attribute.
	 */
	public PresetAttribute<LutOption> cameraLut() { return cameraLut; }
	public PresetAttribute<LutOption> cameraLuts() { return cameraLut; }
	public PresetAttribute<LutOption> getCameraLut() { return cameraLut; }
	public PresetAttribute<LutOption> creativeLut() { return creativeLut; }
	public PresetAttribute<LutOption> creativeLuts() { return creativeLut; }
	public PresetAttribute<LutOption> getCreativeLut() { return creativeLut; }
	public PresetAttribute<AtaDenoiseSettings> ataDenoise() { return ataDenoise; }
	public PresetAttribute<OverlaySpec> unsharp() { return unsharp; }
	public PresetAttribute<CropSettings> cropSettings() { return cropSettings; }
	public PresetAttribute<NoiseSettings> noiseSettings() { return noiseSettings; }
	public PresetAttribute<RatePair> fade() { return fade; }

	/**
	 * These four names return audioDisabled.
	 */
	public PresetAttribute<Boolean> disableAudio() { return audioDisabled; }
	public PresetAttribute<Boolean> discardAudio() { return audioDisabled; }
	public PresetAttribute<Boolean> dropAudio() { return audioDisabled; }
	public PresetAttribute<Boolean> isAudioDisabled() { return audioDisabled; }
	/**
	 * audioOnly returns videoDisabled, not audioDisabled, so setting it to true drops the video
	 * and keeps the audio.
	 */
	public PresetAttribute<Boolean> audioOnly() { return videoDisabled; }
	public PresetAttribute<Boolean> copyAudio() { return copyAudio; }
	public PresetAttribute<Boolean> audioPassthrough() { return copyAudio; }
	/**
	 * pipelineFlag returns copyAudio, so it reads and sets audio copying.
	 */
	public PresetAttribute<Boolean> pipelineFlag() { return copyAudio; }
	public PresetAttribute<AudioStream> audioEncoder() { return audioEncoder; }
	public PresetAttribute<AudioStream> getAudioEncoder() { return audioEncoder; }
	/**
	 * encoderOverride returns audioEncoder, the same attribute as the two names above.
	 */
	public PresetAttribute<AudioStream> encoderOverride() { return audioEncoder; }
	public PresetAttribute<Integer> audioBitrate() { return audioBitrate; }
	public PresetAttribute<Integer> audioBitRate() { return audioBitrate; }
	public PresetAttribute<Integer> getAudioBitrate() { return audioBitrate; }
	/**
	 * Both names return the sample rate attribute, which defaults to LIKE_SOURCE.
	 */
	public PresetAttribute<SampleRateOption> audioSampleRate() { return audioSampleRate; }
	public PresetAttribute<SampleRateOption> sampleRateOption() { return audioSampleRate; }
	public PresetAttribute<ChannelCountOption> audioChannels() { return audioChannels; }
	public PresetAttribute<ChannelMapping> channelMapping() { return channelMapping; }
	/**
	 * audioMappingOption returns channelMapping, the ChannelMapping choice. The AudioMapping
	 * routing itself comes from audioMapping().
	 */
	public PresetAttribute<ChannelMapping> audioMappingOption() { return channelMapping; }
	public PresetAttribute<AudioMapping> audioMapping() { return audioMapping; }
	public PresetAttribute<Boolean> mapAudioLayouts() { return mapAudioLayouts; }
	/**
	 * These four names return the single speed change mode attribute.
	 */
	public PresetAttribute<SpeedChangeMode> speedChangeMode() { return speedChangeMode; }
	public PresetAttribute<SpeedChangeMode> speedChangeHandling() { return speedChangeMode; }
	public PresetAttribute<SpeedChangeMode> audioSpeedChange() { return speedChangeMode; }
	public PresetAttribute<SpeedChangeMode> audioSpeedChangeHandling() { return speedChangeMode; }

	@Override
	public String toString() {
		// Returns null for a preset built without a name, such as one from forQuality.
		return name;
	}
}
