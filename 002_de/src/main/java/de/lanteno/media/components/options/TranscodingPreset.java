/*
 * Holds one named transcoding preset: most settings live in their own PresetAttribute or setting
 * object, which callers read and change through the returned object, while name, description,
 * locked and active are plain fields. copy() clones the preset and swaps in per-attribute copies
 * so two presets can be edited apart. setSegments stores the muxer options and feeds the first one
 * into the source attribute and the output name. isPlayable checks that video, audio and source
 * are set up, the static predicates filter presets by the active and locked flags, and ordering
 * goes by name only while equals and hashCode cover most settings.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Named2;
import de.lanteno.h.MediaCategory;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.h264.H264Level;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Named set of transcoding settings. Each setting is held in its own attribute.
 */
public class TranscodingPreset implements Named2, Cloneable, Comparable {
  /**
   * Tests the active flag; IS_DISABLED is its negation and IS_READY tests the locked flag instead,
   * so the two flags vary independently and a preset can be ready without being enabled.
   */
  public static final Predicate<TranscodingPreset> IS_ENABLED = new EnabledPredicate();
  public static final Predicate<TranscodingPreset> IS_DISABLED = Predicates.not(IS_ENABLED);
  public static final Predicate<TranscodingPreset> IS_READY = new ReadyPredicate();
  
  /**
   * Never null or empty: the constructor and setName both reject such names, which compareByName
   * relies on.
   */
  private String name;
  private String description;
  private boolean locked;
  private boolean active;
  
  /**
   * Starts as just VIDEO; setStreamTypes replaces the whole set rather than changing it, and
   * getStreamTypes hands out copies.
   */
  private Set<MediaCategory> streamTypes = Sets.newHashSet(MediaCategory.VIDEO);
  private PresetAttribute<Integer> priority = new PresetAttribute<>(Integer.valueOf(0));
  private PresetAttribute<VideoCodec> videoCodec = new PresetAttribute<>();
  private PresetAttribute<AudioCodecProfile> audioCodec = new PresetAttribute<>();
  private PresetAttribute<ScanType2> downloadMode = new PresetAttribute<>(ScanType2.PROGRESSIVE);
  private PresetAttribute<PixelFormat> pixelFormat = new PresetAttribute<>();
  private PresetAttribute<ColorRange3> audioFormat = new PresetAttribute<>();
  private PresetAttribute<ColorMatrix> muxer = new PresetAttribute<>();
  private SizeSetting frameRateControl =  new SizeSetting();
  /**
   * Shared between a preset and its copies, and compared by neither equals nor hashCode, unlike
   * scaleMode.
   */
  private PresetAttribute<FitMode> scalingMode = new PresetAttribute<>(FitMode.EXACT);
  private FrameRateSetting limits = new FrameRateSetting();
  private PresetAttribute<FrameConversionMode> bitrateMode = new PresetAttribute<>(FrameConversionMode.AUTOMATIC);
  private PresetAttribute<ChannelMappingMode> layoutMode = new PresetAttribute<>(ChannelMappingMode.KEEP_LAYOUT);
  private PresetAttribute<SpeedChangeMode> speedMode = new PresetAttribute<>(SpeedChangeMode.CHANGE_SPEED);
  private PresetAttribute<AudioLengthPolicy> audioAction = new PresetAttribute<>(AudioLengthPolicy.LEAVE_AS_IS);
  private PresetAttribute<AudioLengthPolicy> subtitleAction = new PresetAttribute<>(AudioLengthPolicy.LEAVE_AS_IS);
  private PresetAttribute<TimecodeHandling> rotationMode = new PresetAttribute<>(TimecodeHandling.KEEP_IF_POSSIBLE);
  private PresetAttribute<String> title = new PresetAttribute<>();
  private AspectRatioSetting crop = new AspectRatioSetting();
  /**
   * Starts at 100, the highest percentage toEncoderQuality accepts; hashCode unboxes it, so it
   * must not hold null.
   */
  private PresetAttribute<Integer> quality = new PresetAttribute<>(Integer.valueOf(100));
  private PresetAttribute<SampleRateOption> qualityType = new PresetAttribute<>(SampleRateOption.LIKE_SOURCE);
  private PresetAttribute<Integer> trimStart = new PresetAttribute<>();
  private PresetAttribute<Integer> trimEnd = new PresetAttribute<>();
  private PresetAttribute<Integer> offsetX = new PresetAttribute<>();
  private PresetAttribute<Integer> offsetY = new PresetAttribute<>();
  private PresetAttribute<Integer> width = new PresetAttribute<>();
  private PresetAttribute<Integer> height = new PresetAttribute<>();
  private PresetAttribute<Integer> bitrate = new PresetAttribute<>();
  private PresetAttribute<Integer> audioBitrate = new PresetAttribute<>();
  private PresetAttribute<Integer> frameRate = new PresetAttribute<>();
  private PresetAttribute<Integer> threads = new PresetAttribute<>();
  private PresetAttribute<CropSettings> cropSettings = new PresetAttribute<>();
  
  
  private PresetAttribute<OverlaySettings> overlay = new PresetAttribute<>();
  private PresetAttribute<SharpenSettings> sharpen = new PresetAttribute<>();
  private PresetAttribute<NoiseSettings> noise = new PresetAttribute<>();
  /**
   * Each Boolean attribute here, and the four from stripVideo on, starts at false; isPlayable or
   * hashCode unboxes every one of them, so setting one to null makes that call throw
   * NullPointerException.
   */
  private PresetAttribute<Boolean> twoPass = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> noAudio = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> noVideo = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> fastStart = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> hardwareAccel = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> deinterlace = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<AudioMapping> progressListener = new PresetAttribute<>();
  private PresetAttribute<File> inputFile = new PresetAttribute<>();
  private PresetAttribute<File> outputFile = new PresetAttribute<>();
  private PresetAttribute<String> inputName = new PresetAttribute<>();
  /**
   * Package-private; OutputNameDefaulter reads and fills it directly, and setSegments overwrites
   * it.
   */
  PresetAttribute<String> outputName = new PresetAttribute<>();
  /**
   * The defaulter only stores the half-built preset here and reads outputName later, on each
   * setValue call.
   */
  private PresetAttribute<Descriptor> source = new OutputNameDefaulter(this);
  /**
   * Live list handed out by getSegments; copy() gives the clone its own list holding the same
   * MuxerOption objects.
   */
  private List<MuxerOption>  segments = Lists.newArrayList();
  private PresetAttribute<ScaleMode> scaleMode = new PresetAttribute<>(ScaleMode.NONE);
  
  private PresetAttribute<DenoiseSettings2> filter = new PresetAttribute<>();
  private PresetAttribute<DenoiseSettings> mapping = new PresetAttribute<>();
  
  private PresetAttribute<RateControlMode> sourceInfo = new PresetAttribute<>();
  
  private PresetAttribute<Boolean> stripVideo = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> stripAudio = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> muted = new PresetAttribute<>(Boolean.valueOf(false));
  private PresetAttribute<Boolean> disabledVideo = new PresetAttribute<>(Boolean.valueOf(false));
  
  private PresetAttribute<String> language = new PresetAttribute<>();
  private PresetAttribute<NamedEntity> metadata = new PresetAttribute<>();
  
  private PresetAttribute<H264Level> extraOptions = new PresetAttribute<>();
  private PresetAttribute<String> notes = new PresetAttribute<>();
  private PresetAttribute<EncoderEngine> pipeline = new PresetAttribute<>(EncoderEngine.PIPELINE);
  private PresetAttribute<Integer> threadCount = new PresetAttribute<>(Integer.valueOf(8));
  
  
  /**
   * Creates a preset with the given name.
   * @param name must not be null or empty
   */
  public TranscodingPreset(String name) {
    // Throws IllegalArgumentException with "Name required", the same check as setName, so name is
    // never null afterwards.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name required");
    this.name = name;
  }
  
  /**
   * Clones this preset and replaces most attributes with copies of their own.
   * @return the copy
   */
  public TranscodingPreset copy() {
    try {
      // Object.clone makes a shallow copy: name, description, locked and active are copied as
      // values, but every attribute field still points at the original's object until it is
      // replaced below.
      TranscodingPreset o = (TranscodingPreset) clone();
      
      o.pipeline = pipeline.copy();
      o.trimStart = trimStart.copy();
      o.audioCodec = audioCodec.copy();
      o.pixelFormat = pixelFormat.copy();
      o.muxer = muxer.copy();
      o.audioFormat = audioFormat.copy();
      o.downloadMode = downloadMode.copy();
      o.qualityType = qualityType.copy();
      o.stripAudio = stripAudio.copy();
      o.stripVideo = stripVideo.copy();
      o.disabledVideo = disabledVideo.copy();
      o.muted = muted.copy();
      
      o.frameRateControl = frameRateControl.duplicate();
      o.limits = limits.duplicate();
      o.bitrateMode = bitrateMode.copy();
      o.rotationMode = rotationMode.copy();
      // Attributes not listed here, such as streamTypes and scalingMode, stay shared with the
      // original.
      o.title = title.copy();
      // New list, same MuxerOption elements: adding or removing options in one preset leaves the
      // other alone, but changing an option object shows in both.
      o.segments = Lists.newArrayList(segments);
      o.outputName = outputName.copy();
      o.layoutMode = layoutMode.copy();
      o.speedMode = speedMode.copy();
      o.audioAction = audioAction.copy();
      o.subtitleAction = subtitleAction.copy();
      o.crop = crop.duplicate();
      o.inputName = inputName.copy();
      o.source = source.copy();
      o.outputFile = outputFile.copy();
      o.inputFile = inputFile.copy();
      
      o.videoCodec = videoCodec.copy();
      o.quality = quality.copy();
      o.trimEnd = trimEnd.copy();
      o.offsetX = offsetX.copy();
      o.offsetY = offsetY.copy();
      o.width = width.copy();
      o.height = height.copy();
      o.bitrate = getBitrate().copy();
      o.audioBitrate = audioBitrate.copy();
      o.frameRate = frameRate.copy();
      o.threads = threads.copy();
      
      o.fastStart = fastStart.copy();
      o.hardwareAccel = hardwareAccel.copy();
      o.deinterlace = deinterlace.copy();
      o.twoPass = twoPass.copy();
      o.cropSettings = cropSettings.copy();
      o.overlay = overlay.copy();
      o.sharpen = sharpen.copy();
      o.noise = noise.copy();
      o.noVideo = noVideo.copy();
      o.noAudio = noAudio.copy();
      o.threadCount = threadCount.copy();
      o.notes = notes.copy();
      o.sourceInfo = sourceInfo.copy();
      o.filter = filter.copy();
      o.mapping = mapping.copy();
      o.language = language.copy();
      o.metadata = metadata.copy();
      o.extraOptions = extraOptions.copy();
      o.scaleMode = scaleMode.copy();
      o.progressListener = progressListener.copy();
      o.priority = priority.copy();
      return o;
    } catch(CloneNotSupportedException e) {
      // Object.clone throws this only for classes that are not Cloneable, and this one is;
      // wrapping it in Error keeps copy() free of a checked exception.
      throw new Error(e);
    }
  }
  
  public int compareByName(TranscodingPreset option) {
    // A null argument throws NullPointerException; names are compared with String.compareTo, so
    // ordering is case-sensitive, e.g. "Web" sorts before "mobile" because uppercase letters come
    // first.
    Preconditions.checkNotNull(option);
    return name.compareTo(option.name);
  }
  
  public void setName(String name) {
    // The check runs before the assignment, so a rejected name leaves the current one in place.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name required");
    this.name = name;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public boolean isLocked() {
    return locked;
  }
  
  /**
   * The flag IS_READY tests; it takes no part in equals or hashCode.
   */
  public void setLocked(boolean locked) {
    this.locked = locked;
  }
  
  public boolean isActive() {
    return active;
  }
  
  /**
   * The flag IS_ENABLED and IS_DISABLED test; unlike locked, it counts in equals and hashCode.
   */
  public void setActive(boolean activate) {
    this.active = activate;
  }
  
  public void setStreamTypes(MediaCategory... streamTypes) {
    // Duplicates collapse; passing no arguments leaves an empty set, replacing the VIDEO default.
    this.streamTypes = Sets.newHashSet(streamTypes);
  }
  
  public Set<MediaCategory> getStreamTypes() {
    // Returns a copy, so changing the result does not change the preset; iteration order follows
    // the internal HashSet.
    return new LinkedHashSet<>(streamTypes);
  }
  
  /**
   * Returns the muxer options of this preset.
   * @return the live list
   */
  public List<MuxerOption> getSegments() {
    return segments;
  }
  
  /**
   * Replaces the muxer options. The first option also sets the source format and the output name.
   * 
   * @param muxerOptions muxer configurations, must not be empty
   * @see MuxerOption
   */
  public void setSegments(List<MuxerOption> muxerOptions) {
    // Clearing before reading means muxerOptions must be a different list from segments: passing
    // getSegments() empties it first, and get(0) then throws.
    segments.clear();
    segments.addAll(muxerOptions);
    // Read after clear and addAll, so an empty argument leaves segments empty and then throws
    // IndexOutOfBoundsException, with source and outputName left as they were.
    MuxerOption firstItem = muxerOptions.get(0);
    // In a preset from the constructor, source is an OutputNameDefaulter, which may fill
    // outputName from the muxer's first tag; the next line sets outputName to the file extension
    // either way, so that default does not outlast this call.
    source.setValue(firstItem.getMuxer());
    outputName.setValue(firstItem.getFileExtension());
  }
  
  /**
   * These getters return the live attribute objects, not values; callers change a setting through
   * getValue and setValue on the result, and the change lands in this preset.
   */
  public PresetAttribute<Integer> getPriority() {
    return priority;
  }
  
  public PresetAttribute<VideoCodec> getVideoCodec() {
    return videoCodec;
  }
  
  public PresetAttribute<Boolean> getStripVideo() {
    return stripVideo;
  }
  
  public PresetAttribute<Boolean> getStripAudio() {
    return stripAudio;
  }
  
  public PresetAttribute<Boolean> getMuted() {
    return muted;
  }
  
  public PresetAttribute<Boolean> getDisabledVideo() {
    return disabledVideo;
  }
  
  public PresetAttribute<AudioCodecProfile> getAudioCodec() {
    return audioCodec;
  }
  
  public PresetAttribute<PixelFormat> getPixelFormat() {
    return pixelFormat;
  }
  
  public PresetAttribute<ColorRange3> getAudioFormat() {
    return audioFormat;
  }
  
  public PresetAttribute<ColorMatrix> getMuxer() {
    return muxer;
  }
  
  public PresetAttribute<ScanType2> getDownloadMode() {
    return downloadMode;
  }
  
  public PresetAttribute<EncoderEngine> getPipeline() {
    return pipeline;
  }
  
  /**
   * Returns the setting object itself; copy() gives each preset its own through duplicate().
   */
  public SizeSetting getFrameRateControl() {
    return frameRateControl;
  }
  
  public PresetAttribute<FitMode> getScalingMode() {
    return scalingMode;
  }
  
  public FrameRateSetting getLimits() {
    return limits;
  }
  
  public PresetAttribute<FrameConversionMode> getBitrateMode() {
    return bitrateMode;
  }
  
  public PresetAttribute<ChannelMappingMode> getLayoutMode() {
    return layoutMode;
  }
  
  public PresetAttribute<SpeedChangeMode> getSpeedMode() {
    return speedMode;
  }
  
  public PresetAttribute<AudioLengthPolicy> getAudioAction() {
    return audioAction;
  }
  
  public PresetAttribute<AudioLengthPolicy> getSubtitleAction() {
    return subtitleAction;
  }
  
  public PresetAttribute<TimecodeHandling> getRotationMode() {
    return rotationMode;
  }
  
  public PresetAttribute<String> getTitle() {
    return title;
  }
  
  public AspectRatioSetting getCrop() {
    return crop;
  }
  
  public PresetAttribute<Integer> getQuality() {
    return quality;
  }

  /**
   * Maps a quality percentage in (0, 100] to an encoder quality scale where lower values mean higher quality.
   * @param percent quality percentage
   * @return the encoder quality value
   */
  public static int toEncoderQuality(float percent)
  {
    // Accepts (0, 100]; NaN fails both comparisons and is rejected too.
    Preconditions.checkArgument(percent <= 100f && percent > 0f, "invalid video quality value: " + percent);
    
    // Linear map onto 1 to 33: 100 gives 1 + 32*0/100 = 1, 50 gives 1 + 16 = 17, and 1 gives 1 +
    // 31.68, rounded to 33.
    return Math.round(1 + 32 * (100 - percent) / 100);
  }
  
  public PresetAttribute<RateControlMode> getSourceInfo() {
    return sourceInfo;
  }
  
  public PresetAttribute<SampleRateOption> getQualityType() {
    return qualityType;
  }
  
  public PresetAttribute<Integer> getTrimStart() {
    return trimStart;
  }
  
  public PresetAttribute<Integer> getTrimEnd() {
    return trimEnd;
  }
  
  public PresetAttribute<Integer> getThreadCount() {
    return threadCount;
  }
  
  public PresetAttribute<Integer> getOffsetX() {
    return offsetX;
  }
  
  public PresetAttribute<Integer> getOffsetY() {
    return offsetY;
  }
  
  public PresetAttribute<Integer> getWidth() {
    return width;
  }
  
  public PresetAttribute<Integer> getHeight() {
    return height;
  }
  
  public PresetAttribute<Integer> getBitrate() {
    return bitrate;
  }
  
  public PresetAttribute<Integer> getAudioBitrate() {
    return audioBitrate;
  }
  
  public PresetAttribute<Integer> getFrameRate() {
    return frameRate;
  }
  
  public PresetAttribute<Integer> getThreads() {
    return threads;
  }

  public PresetAttribute<CropSettings> getCropSettings() {
    return cropSettings;
  }
  
  public PresetAttribute<SharpenSettings> getSharpen() {
    return sharpen;
  }

  public PresetAttribute<NoiseSettings> getNoise() {
    return noise;
  }
  
  public PresetAttribute<OverlaySettings> getOverlay() {
    return overlay;
  }

  public PresetAttribute<Boolean> getTwoPass() {
    return twoPass;
  }

  public PresetAttribute<Boolean> getNoAudio() {
    return noAudio;
  }

  public PresetAttribute<Boolean> getNoVideo() {
    return noVideo;
  }

  public PresetAttribute<Boolean> getFastStart() {
    return fastStart;
  }

  public PresetAttribute<Boolean> getHardwareAccel() {
    return hardwareAccel;
  }

  public PresetAttribute<Boolean> getDeinterlace() {
    return deinterlace;
  }

  public PresetAttribute<AudioMapping> getProgressListener() {
    return progressListener;
  }

  public PresetAttribute<File> getInputFile() {
    return inputFile;
  }
  
  public PresetAttribute<File> getOutputFile() {
    return outputFile;
  }
  
  public PresetAttribute<String> getInputName() {
    return inputName;
  }
  
  public PresetAttribute<String> getOutputName() {
    return outputName;
  }
  
  public PresetAttribute<Descriptor> getSource() {
    return source;
  }
  
  public PresetAttribute<ScaleMode> getScaleMode() {
    return scaleMode;
  }
  
  public PresetAttribute<String> getLanguage() {
    return language;
  }
  
  public PresetAttribute<NamedEntity> getMetadata() {
    return metadata;
  }
  
  public PresetAttribute<H264Level> getExtraOptions() {
    return extraOptions;
  }
  
  public PresetAttribute<String> getNotes() {
    return notes;
  }
  
  public PresetAttribute<DenoiseSettings2> getFilter() {
    return filter;
  }

  public PresetAttribute<DenoiseSettings> getMapping() {
    return mapping;
  }
  
  /**
   * Returns true if video and audio are each configured or excluded, not both disabled,
   * and a source format is set.
   * @return whether the preset can be used
   */
  public boolean isPlayable() {
    // A missing video codec is allowed only when stripVideo or muted is true; e.g. videoCodec
    // null, stripVideo false, muted true passes this check.
    if (videoCodec.getValue() == null && !stripVideo.getValue() && !muted.getValue()){
      return false;
    }
    // Likewise a missing audio codec needs stripAudio or disabledVideo to be true.
    if (audioCodec.getValue() == null && !stripAudio.getValue() && !disabledVideo.getValue()){
      return false;
    }
    // disabledVideo and muted both true is rejected even when both codecs are set.
    if (disabledVideo.getValue() && muted.getValue()){
      return false;
    }
    
    // A source descriptor is required; setSegments fills it from the first muxer option.
    if (source.getValue() == null){
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier hash over setting values; booleans add 1231 or 1237 as
    // Boolean.hashCode does and nulls add 0. description, locked, outputName, segments,
    // scalingMode and threadCount are left out here, and equals skips them too.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((pipeline.getValue() == null) ? 0 : this.pipeline.getValue().hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + (active ? 1231 : 1237);
    result = prime * result + ((trimStart.getValue() == null) ? 0 : trimStart.getValue().hashCode());
    result = prime * result + ((trimEnd.getValue() == null) ? 0 : trimEnd.getValue().hashCode());
    result = prime * result + ((offsetX.getValue() == null) ? 0 : offsetX.getValue().hashCode());
    result = prime * result + ((offsetY.getValue() == null) ? 0 : offsetY.getValue().hashCode());
    result = prime * result + ((width.getValue() == null) ? 0 : width.getValue().hashCode());
    result = prime * result + ((height.getValue() == null) ? 0 : height.getValue().hashCode());
    result = prime * result + ((bitrate.getValue() == null) ? 0 : bitrate.getValue().hashCode());
    result = prime * result + ((audioBitrate.getValue() == null) ? 0 : audioBitrate.getValue().hashCode());
    result = prime * result + ((frameRate.getValue() == null) ? 0 : frameRate.getValue().hashCode());
    result = prime * result + ((threads.getValue() == null) ? 0 : threads.getValue().hashCode());
    result = prime * result + ((audioCodec.getValue() == null) ? 0 : audioCodec.getValue().hashCode());
    result = prime * result + ((qualityType.getValue() == null) ? 0 : qualityType.getValue().hashCode());
    result = prime * result + (stripAudio.getValue() ? 1231 : 1237);
    result = prime * result + (stripVideo.getValue() ? 1231 : 1237);
    result = prime * result + ((inputName.getValue() == null) ? 0 : inputName.getValue().hashCode());
    result = prime * result + ((layoutMode.getValue() == null) ? 0 : layoutMode.getValue().hashCode());
    result = prime * result + ((speedMode.getValue() == null) ? 0 : speedMode.getValue().hashCode());
    result = prime * result + ((audioAction.getValue() == null) ? 0 : audioAction.getValue().hashCode());
    result = prime * result + ((subtitleAction.getValue() == null) ? 0 : subtitleAction.getValue().hashCode());
    result = prime * result + ((progressListener.getValue() == null) ? 0 : progressListener.getValue().hashCode());
    result = prime * result + ((source.getValue() == null) ? 0 : source.getValue().hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((outputFile.getValue() == null) ? 0 : outputFile.getValue().hashCode());
    result = prime * result + ((inputFile.getValue() == null) ? 0 : inputFile.getValue().hashCode());
    result = prime * result + ((videoCodec.getValue() == null) ? 0 : videoCodec.getValue().hashCode());
    // Unboxed directly, so a null quality throws NullPointerException here.
    result = prime * result + quality.getValue();
    result = prime * result + ((crop.getValue() == null) ? 0 : crop.getValue().hashCode());
    result = prime * result + ((pixelFormat.getValue() == null) ? 0 : pixelFormat.getValue().hashCode());
    result = prime * result + ((audioFormat.getValue() == null) ? 0 : audioFormat.getValue().hashCode());
    result = prime * result + ((muxer.getValue() == null) ? 0 : muxer.getValue().hashCode());
    result = prime * result + ((downloadMode.getValue() == null) ? 0 : downloadMode.getValue().hashCode());
    result = prime * result + ((sourceInfo.getValue() == null) ? 0 : sourceInfo.getValue().hashCode());
    result = prime * result + ((limits.getValue() == null) ? 0 : limits.getValue().hashCode());
    result = prime * result + ((bitrateMode.getValue() == null) ? 0 : bitrateMode.getValue().hashCode());
    result = prime * result + ((rotationMode.getValue() == null) ? 0 : rotationMode.getValue().hashCode());
    result = prime * result + ((title.getValue() == null) ? 0 : title.getValue().hashCode());
    result = prime * result + ((scaleMode.getValue() == null) ? 0 : scaleMode.getValue().hashCode());
    result = prime * result + ((notes.getValue() == null) ? 0 : notes.getValue().hashCode());
    result = prime * result + ((cropSettings.getValue() == null) ? 0 : cropSettings.hashCode());
    result = prime * result + ((overlay.getValue() == null) ? 0 : overlay.hashCode());
    result = prime * result + ((sharpen.getValue() == null) ? 0 : sharpen.hashCode());
    result = prime * result + ((noise.getValue() == null) ? 0 : noise.hashCode());
    result = prime * result + (twoPass.getValue() ? 1231 : 1237);
    result = prime * result + (noAudio.getValue() ? 1231 : 1237);
    result = prime * result + (noVideo.getValue() ? 1231 : 1237);
    result = prime * result + (fastStart.getValue() ? 1231 : 1237);
    result = prime * result + (hardwareAccel.getValue() ? 1231 : 1237);
    result = prime * result + (deinterlace.getValue() ? 1231 : 1237);
    result = prime * result + ((filter.getValue() == null) ? 0 : filter.getValue().hashCode());
    result = prime * result + ((mapping.getValue() == null) ? 0 : mapping.getValue().hashCode());
    result = prime * result + ((language.getValue() == null) ? 0 : language.getValue().hashCode());
    result = prime * result + ((metadata.getValue() == null) ? 0 : metadata.getValue().hashCode());
    result = prime * result + ((extraOptions.getValue() == null) ? 0 : extraOptions.getValue().hashCode());
    result = prime * result + ((priority.getValue() == null) ? 0 : priority.getValue().hashCode());
    
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so an instance of a subclass never equals a plain TranscodingPreset.
    if (getClass() != obj.getClass()) {
      return false;
    }
    TranscodingPreset other = (TranscodingPreset) obj;
    // Compares the attribute objects via Objects.equal, so each outcome rests on that attribute
    // type's own equals; a null field equals only null.
    if (!Objects.equal(pipeline, other.pipeline)) {
      return false;
    }
    if (!Objects.equal(streamTypes, other.streamTypes)) {
      return false;
    }
    if (!Objects.equal(name, other.getName())) {
      return false;
    }
    if (!Objects.equal(audioCodec, other.audioCodec)) {
      return false;
    }
    if (!Objects.equal(qualityType, other.qualityType)) {
      return false;
    }
    if (!Objects.equal(stripAudio, other.stripAudio)) {
      return false;
    }
    if (!Objects.equal(stripVideo, other.stripVideo)) {
      return false;
    }
    if (!Objects.equal(muted, other.muted)) {
      return false;
    }
    if (!Objects.equal(disabledVideo, other.disabledVideo)) {
      return false;
    }
    
    if (!Objects.equal(inputName, other.inputName)) {
      return false;
    }
    if (!Objects.equal(source, other.source)) {
      return false;
    }
    if (!Objects.equal(name, other.name)) {
      return false;
    }
    if (!Objects.equal(outputFile, other.outputFile)) {
      return false;
    }
    if (!Objects.equal(inputFile, other.inputFile)) {
      return false;
    }
    if (!Objects.equal(videoCodec, other.videoCodec)) {
      return false;
    }
    if (!Objects.equal(pixelFormat, other.pixelFormat)) {
      return false;
    }
    if (!Objects.equal(audioFormat, other.audioFormat)) {
      return false;
    }
    if (!Objects.equal(muxer, other.muxer)) {
      return false;
    }
    if (!Objects.equal(downloadMode, other.downloadMode)) {
      return false;
    }
    if (!Objects.equal(limits, other.limits)) {
      return false;
    }
    if (!Objects.equal(bitrateMode, other.bitrateMode)) {
      return false;
    }
    if (!Objects.equal(rotationMode, other.rotationMode)) {
      return false;
    }
    if (!Objects.equal(title, other.title)) {
      return false;
    }
    
    if (!Objects.equal(layoutMode, other.layoutMode)) {
      return false;
    }
    if (!Objects.equal(speedMode, other.speedMode)) {
      return false;
    }
    if (!Objects.equal(audioAction, other.audioAction)) {
      return false;
    }
    if (!Objects.equal(subtitleAction, other.subtitleAction)) {
        return false;
    }
    if (!Objects.equal(progressListener, other.progressListener)) {
      return false;
    }
    if (!Objects.equal(frameRateControl, other.frameRateControl)) {
      return false;
    }
    if (!Objects.equal(crop, other.crop)) {
      return false;
    }
    if (!Objects.equal(quality, other.quality)) {
      return false;
    }
    if (!Objects.equal(trimStart, other.trimStart)) {
      return false;
    }
    if (!Objects.equal(trimEnd, other.trimEnd)) {
      return false;
    }
    if (!Objects.equal(offsetX, other.offsetX)) {
      return false;
    }
    if (!Objects.equal(offsetY, other.offsetY)) {
      return false;
    }
    if (!Objects.equal(width, other.width)) {
      return false;
    }
    if (!Objects.equal(audioBitrate, other.audioBitrate)) {
      return false;
    }
    if (!Objects.equal(height, other.height)) {
      return false;
    }
    if (!Objects.equal(bitrate, other.bitrate)) {
      return false;
    }
    if (!Objects.equal(frameRate, other.frameRate)) {
      return false;
    }
    if (!Objects.equal(threads, other.threads)) {
      return false;
    }
    if (!Objects.equal(cropSettings, other.cropSettings)) {
      return false;
    }
    if (!Objects.equal(overlay, other.overlay)) {
      return false;
    }
    if (!Objects.equal(sharpen, other.sharpen)) {
      return false;
    }
    if (!Objects.equal(noise, other.noise)) {
      return false;
    }

    if (!Objects.equal(notes, other.notes)) {
      return false;
    }
    if (!Objects.equal(twoPass, other.twoPass)) {
      return false;
    }
    if (!Objects.equal(noAudio, other.noAudio)) {
      return false;
    }
    if (!Objects.equal(noVideo, other.noVideo)) {
      return false;
    }
    if (!Objects.equal(fastStart, other.fastStart)) {
      return false;
    }
    if (!Objects.equal(hardwareAccel, other.hardwareAccel)) {
      return false;
    }
    if (!Objects.equal(deinterlace, other.deinterlace)) {
      return false;
    }
    // Unlike the checks around it, this calls equals directly, so it relies on the scaleMode field
    // holding an attribute, as its initializer sets it.
    if (!scaleMode.equals(other.scaleMode)) {
      return false;
    }
    if (!Objects.equal(filter, other.filter)) {
      return false;
    }
    if (!Objects.equal(mapping, other.mapping)) {
      return false;
    }
    if (!Objects.equal(language, other.language)) {
      return false;
    }
    if (!Objects.equal(metadata, other.metadata)) {
      return false;
    }
    if (!Objects.equal(extraOptions, other.extraOptions)) {
      return false;
    }
    if (!Objects.equal(priority, other.priority)) {
      return false;
    }
    // active counts for equality; locked and description do not.
    if (active != other.active) {
      return false;
    }
    if (!Objects.equal(sourceInfo, other.sourceInfo)) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public String toString() {
    // Just the name, so two unequal presets with the same name print alike.
    return name;
  }
  
  
  
  @Override
  public int compareTo(Object o) {
    // Raw Comparable: a non-preset argument throws ClassCastException and null throws from
    // compareByName. Equal names give 0 even when equals is false, so a TreeSet or TreeMap keeps
    // only one preset per name.
    return compareByName((TranscodingPreset) o);
  }
  
  static boolean activeOf(TranscodingPreset p) {
    // Package-level read of the private active flag, used by EnabledPredicate; gives the same
    // result as isActive().
    return p.active;
  }
}
