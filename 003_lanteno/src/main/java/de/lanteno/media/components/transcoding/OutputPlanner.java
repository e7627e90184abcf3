/*
 * Plans how one media file is transcoded under a Preset: the output video track, the timecode, the
 * trim range, audio channel mapping, deinterlace and telecine choices, frame rate conversion,
 * scaling, H.264 level and bitrate estimates. buildOutputTrack is the hub. buildDeinterlace,
 * buildTelecine, buildFrameRateChange, computeScaleChange, pixelDepth and findH264Level each
 * rebuild the target track from the same file and preset, so they stay consistent only while the
 * preset is unchanged between calls. buildFrameRateChange depends on buildDeinterlace and
 * buildTelecine, and buildDeinterlace itself calls buildTelecine. Rates are compared with two
 * relative tolerances, so near-equal rates such as 23.976 and 24 count as matching.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.base.Pair;
import de.lanteno.content.Entry;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.pipeline.VideoFilters.Deinterlacing.DeinterlaceMode;
import de.lanteno.math.IntRational;
import de.lanteno.math.LongRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AspectRatios;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.StreamDefaults;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.format.MediaFormat;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.prores.track.ProResMuxerSink;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPlanner {

  /**
   * Shared, static logger used for debug traces of HDR handling, scaling decisions and timecode
   * errors, and for the stereo fallback warning.
   */
  private static Logger logger = LoggerFactory.getLogger(OutputPlanner.class);

  /**
   * Relative rate tolerance of 0.2%, which ratesMatch accepts in any conversion mode. For example,
   * 30 / 29.97 - 1 is about 0.001, which passes.
   */
  private static final double STRICT_RATE_TOLERANCE = 0.002;
  /**
   * Relative rate tolerance of 5%, which is accepted only in FrameRateConversion.AUTOMATIC. For
   * example, 25 against 24 gives about 0.042, which passes here but not under the strict limit.
   */
  public static final double LOOSE_RATE_TOLERANCE = 0.05;

  /**
   * Result of buildDeinterlace. mode may be null only when deinterlace is false, and the
   * constructor enforces this.
   */
  static class DeinterlaceSettings {
    final boolean deinterlace;
    final DeinterlaceMode mode;

    /**
     * Returns 2 when deinterlacing emits one frame per field, in either the spatial or the
     * no-spatial variant, because that doubles the frame rate. buildFrameRateChange multiplies the
     * source rate by this value. Any other case returns 1.
     */
    int getRateFactor() {
      if (deinterlace && (DeinterlaceMode.FRAME_FOR_EACH_FIELD.equals(mode)
          || DeinterlaceMode.FRAME_FOR_EACH_FIELD_NO_SPATIAL.equals(mode))) {
        return 2;
      }
      return 1;
    }

    private DeinterlaceSettings(boolean deinterlace, DeinterlaceMode mode) {
      // Throws IllegalArgumentException if deinterlacing is requested without a mode.
      Preconditions.checkArgument(!deinterlace || mode != null, "No deinterlace mode specified");
      this.deinterlace = deinterlace;
      this.mode = mode;
    }
  }

  /**
   * Result of buildTelecine. The telecine flag and interlaced are set in separate branches there,
   * so at most one of them is true. telecinePattern is "23" when telecine is set and null
   * otherwise.
   */
  static class TelecineSettings {
    final boolean interlaced;
    final boolean telecine;
    final String telecinePattern;

    /**
     * Returns 2 for interlaced output. buildFrameRateChange multiplies the target rate by this
     * value when no telecine is planned, so an interlaced target at 25 is compared against 50.
     */
    int getRateFactor() {
      return interlaced ? 2 : 1;
    }

    private TelecineSettings(boolean interlaced, boolean telecine, String tcPattern) {
      this.interlaced = interlaced;
      this.telecine = telecine;
      this.telecinePattern = tcPattern;
    }
  }

  /**
   * Result of buildFrameRateChange. mode is null when no filter is needed. sourceRate is given the
   * rate a filter must still reach after ratio has been applied, or null when that rate is already
   * reached.
   */
  static class FrameRateChange {
    // null indicates no change.
    final IntRational ratio;
    final FrameRate sourceRate;
    final FrameRateConversion mode;

    private FrameRateChange(IntRational rational, FrameRate sourceRate,
        FrameRateConversion mode) {
      this.ratio = rational;
      this.sourceRate = sourceRate;
      this.mode = mode;
    }
  }

  /**
   * Result of computeScaleChange. changed covers pixel format, size, colour matrix and range.
   * aspectRatio is set on its own, so it can be non-null while changed is false.
   */
  static class ScaleChange {
    final boolean changed;
    final Resolution2 size;
    final PixelFormat pixelFormat;
    final AspectRatio aspectRatio;
    final ColorMatrix colorSpace;
    final ColorRange transferFunction;
    final boolean interlacedAware;

    private ScaleChange(boolean changed, Resolution2 size,
       PixelFormat pixelFormat,
       AspectRatio aspectRatio, ColorMatrix colorSpace,
                        ColorRange tf, boolean interlacedAware) {
      this.changed = changed;
      this.size = size;
      this.pixelFormat = pixelFormat;
      this.aspectRatio = aspectRatio;
      this.colorSpace = colorSpace;
      this.transferFunction = tf;
      this.interlacedAware = interlacedAware;
    }
  }

  /**
   * Returns null for a null source, a passthrough preset, or a file without a video track. In
   * conform mode the input's properties are copied. Otherwise size, aspect ratio, codec, pixel
   * format and colour are derived from the preset, falling back to per-codec defaults in
   * StreamDefaults.
   */
  static VideoTrack buildOutputTrack(MediaFile source, Preset preset) {
    if (source == null || preset.isPassthrough().getValue()) {
      return null;
    }
    VideoTrack inputTrack = source.getVideoTrack();
    if (inputTrack == null) {
      return null;
    }
    VideoStreamBuilder builder = new VideoStreamBuilder();

    VideoEncoder encoder = preset.getVideoEncoder().getValue();

    if (preset.isConform().getValue()) {
      builder.copyFrom(inputTrack);
      // Clears the copied FourCC so that the MOV branch below, or the early-rewrap check near the
      // end, can decide it afresh.
      builder.setFourCc(null);
    } else {
      Resolution2 resolution = resolveSourceSize(inputTrack, preset);
      AspectRatio parOverride = pixelAspectRatio(inputTrack, preset);

      builder.setWidth(resolution.getWidth());
      builder.setHeight(resolution.getHeight());

      // The pixel aspect ratio comes from the output resolution combined with the aspect ratio
      // chosen by pixelAspectRatio, which already accounts for rotation and the preset's aspect
      // setting.
      builder.setPixelAspectRatio(AspectRatios.ratioFromGeometry(resolution, parOverride));
      builder.setCodec(encoder.getCodec());

      if (Rotation.KEEP_ORIENTATION.equals(preset.getRotation().getValue())) {
        builder.setRotationAngle(inputTrack.getRotationAngle());
      }

      PixelFormat pixelFormat = preset.getPixelFormat().getValue();
      if (pixelFormat == null) {
        Preconditions.checkState(encoder != null, "video encoder cannot be null here");
        // With no pixel format in the preset, the encoder's first listed pixel format is used, so
        // the order of getPixelFormats matters.
        pixelFormat = encoder.getPixelFormats().get(0);
      }
      builder.setPixelFormat(pixelFormat);

      ColorMatrix sourceColorspace = inputTrack.getColorSpaceInfo();
      // ProRes output from a BT.2020 source (constant or non-constant) keeps the source's range,
      // matrix and primaries. The transfer characteristic goes through defaultColorPrimaries so
      // the platform can represent it.
      if (encoder.getCodec().equals(Codec2.PRORES) && sourceColorspace != null &&
        (sourceColorspace.equals(ColorMatrix.BT2020_CONSTANT)
          || sourceColorspace.equals(ColorMatrix.BT2020_NON_CONSTANT))) {
        // maintain HDR properties
        logger.debug("Maintaining HDR properties for input {}", inputTrack);
        builder.setColorRange(inputTrack.getColorRange());
        builder.setColorMatrix(sourceColorspace);
        builder.setColorPrimaries(inputTrack.getColorPrimaries());
        builder.setTransferCharacteristics(defaultColorPrimaries(inputTrack.getColorTransfer()));
      } else {
        ColorRange colorRange = preset.getColorRange().getValue();
        builder.setColorRange(colorRange != null ? colorRange : StreamDefaults.colorRangeFor(encoder.getCodec()));
        ColorMatrix colorMatrix = preset.getColorMatrix().getValue();
        builder.setColorMatrix(
            colorMatrix != null ? colorMatrix : StreamDefaults.colorMatrixFor(encoder.getCodec(),
                resolution));
        ColorSpace transferCharacteristics = preset.getTransferCharacteristics().getValue();
        builder.setTransferCharacteristics(transferCharacteristics != null ? transferCharacteristics
            : StreamDefaults.colorTransferFor(encoder.getCodec(), resolution));

        ColorPrimaries colorPrimaries = preset.getColorPrimaries().getValue();
        builder.setColorPrimaries(
            colorPrimaries != null ? colorPrimaries : StreamDefaults.colorPrimariesFor(encoder.getCodec(),
                resolution));
      }
    }

    // The preset resolves the rate against the source rate, and MXF containers then snap it to the
    // NTSC form through applyRateFilter. The time base below depends on this final rate and on the
    // field order.
    FrameRate frameRate = preset.getFrameRate().resolveRate(inputTrack.getFrameRate());
    frameRate = applyRateFilter(frameRate, preset.getContainerOption().getValue());
    builder.setFrameRate(frameRate);
    // Conform mode keeps the source scan type. Otherwise the preset's scan type override resolves
    // it against the source.
    ScanType fieldOrder = preset.isConform().getValue() ? inputTrack.getScanType()
      : preset.getScanTypeOverride().getValue().resolve(inputTrack.getScanType());
    builder.setFieldOrder(fieldOrder);
    builder.setTimeBase(computeFrameDuration(inputTrack, frameRate, fieldOrder));

    if (preset.getContainerOption().getValue().getType().equals(ContainerFormat.MOV)) {
      if (preset.getFourCcOverride().getValue() == null) {
        // This check must come after size, rate and field order are set, because find matches
        // against a stream built from the builder's current state. A matching XDCAM preset
        // supplies both the FourCC and the bit rate.
        XdcamPreset xdcamPreset = XdcamPreset.find(builder.buildVideoStream());
        if (xdcamPreset != null) {
          builder.setFourCc(FourCC.fromString(MediaFormat.of(xdcamPreset).getCode()));
          // use the bit rate of the XDCAM preset
          builder.setBitRate(xdcamPreset.getBitrate());
        } else if (encoder != null) {
          if (Codec2.PRORES.equals(encoder.getCodec())) {
            Named2 selectedPreset = preset.getProfile().getValue();
            // A ProRes FourCC is set only when the preset's profile is a ProResProfile. Other
            // profile types leave the FourCC null.
            if (selectedPreset != null && selectedPreset instanceof ProResProfile) {
              builder.setFourCc(FourCC.fromString(((ProResProfile) selectedPreset).getFourCC()));
            }
          } else if (Codec2.CFHD.equals(encoder.getCodec())) {
            builder.setFourCc(FourCC.fromString("CFHD"));
          }
        }
      } else {
        builder.setFourCc(FourCC.fromString(preset.getFourCcOverride().getValue()));
      }
    }

    ContainerFormat sourceType = source.getContainer();

    int videoWidth = builder.getWidth();
    int videoHeight = builder.getHeight();

    // This applies only to conform output that still has no FourCC. Because && binds tighter than
    // ||, any MP4 source qualifies for H.264. A MOV source qualifies only when it is 10-bit 4:2:2
    // (YUV422P10LE) at 4096x2160, 3840x2160 or 2048x1080.
    if (builder.getFourCC() == null && preset.isConform().getValue()) {
      if (Codec2.H264.equals(builder.getCodec())) {
        if (ContainerFormat.MP4.equals(sourceType) || ContainerFormat.MOV.equals(sourceType) &&
            PixelFormat.YUV422P10LE == builder.getPixelFormat() &&
            (videoWidth == 4096 && videoHeight == 2160 || videoWidth == 3840 && videoHeight == 2160 ||
                videoWidth == 2048 && videoHeight == 1080)) {
          // keep interlace mode for early rewrap
          builder.setInterlaceMode(inputTrack.getFieldOrder());
        }
      } else if (Codec2.PRORES.equals(builder.getCodec())) {
        // ProRes keeps the source field order only when both the source and the output container
        // are MOV.
        if (ContainerFormat.MOV.equals(sourceType) &&
            ContainerFormat.MOV.equals(preset.getContainerOption().getValue().getType())) {
          builder.setInterlaceMode(inputTrack.getFieldOrder());
          // keep interlace modes for early rewrap
        }
      }
    }

    return builder.buildVideoStream();
  }

  /**
   * On hosts with HardwareSupport, a transfer characteristic that CMFormatDescription cannot map
   * is replaced by BT_709. Without hardware support the value is returned unchanged.
   */
  private static ColorSpace defaultColorPrimaries(ColorSpace transferCharacteristics) {
    if (HardwareSupport.isAvailable()) {
      if (CMFormatDescription.transferFunctionFor(transferCharacteristics) == null) {
        return ColorSpace.BT_709;
      }
    }
    return transferCharacteristics;
  }

  /**
   * Requires ProRes output, otherwise it throws IllegalArgumentException. The preset profile is
   * cast to ProResProfile, so it must be one. The result is 32 for a 4444 or 4444 XQ profile whose
   * source pixel format has four components, and 24 in every other case.
   */
  static int pixelDepth(MediaFile file, Preset preset) {
    VideoTrack inputStream = file.getVideoTrack();
    VideoTrack outputTrack = buildOutputTrack(file, preset);
    if (!Codec2.PRORES.equals(outputTrack.getCodecId())) {
      throw new IllegalArgumentException("pixel depth not available for codec '"
          + outputTrack.getCodecId() + "'");
    }
    ProResProfile selectedPreset = (ProResProfile) preset.getProfile().getValue();
    PixelFormat pixFmt = inputStream.getPixelFormat();
    if ((ProResProfile.PRORES_4444.equals(selectedPreset) || ProResProfile.PRORES_4444_XQ.equals(selectedPreset))
        && pixFmt != null && pixFmt.getComponentCount() == 4) {
      return 32;
    }
    return 24;
  }

  /**
   * Returns null when no rate is passed or the rate is not in the broadcast set. The start
   * timecode is then chosen by the preset's TimestampMode and re-expressed on a whole-number
   * timebase, with trim.first added.
   */
  static Timecode buildTimecodeTrack(Entry entry, MediaFile file, DescriptiveMetaData metaData,
    Pair<RationalTime, RationalTime> trim, FrameRate passedFrameRate, Preset preset) {
    if (passedFrameRate == null) {
      return null;
    }
    Set<FrameRate> broadcastRates = Sets.newHashSet(FrameRate.NTSC_FILM_FPS_24, FrameRate.FILM_FPS_23_976,
        FrameRate.FPS_24, FrameRate.FPS_25, FrameRate.NTSC_FPS_29_97, FrameRate.FPS_29_97,
        FrameRate.FPS_30, FrameRate.FPS_50, FrameRate.NTSC_FPS_59_94, FrameRate.FPS_59_94);
    if (!broadcastRates.contains(passedFrameRate)) {
      return null;
    }
    Timecode timecode = null;

    TimestampMode timestampMode = preset.getTimestampMode().getValue();
    switch (timestampMode) {
      // The default branch covers every mode not listed below. It uses the metadata's start
      // timecode first and the file's timecode second. A drop-frame file timecode at exactly the
      // passed rate is returned right away, shifted by the trim start, so it keeps its flags and
      // skips the re-timing below.
      default:
        if (metaData != null) {
          timecode = metaData.getStartTimecode();
        }
        if (timecode == null) {
          timecode = file.getTimecode();
          if (timecode != null &&
            Arrays.stream(timecode.getFlags()).anyMatch(flag -> flag == Timecode.TimecodeFlag.TC_DROP_FRAME)
            && timecode.getFrameRate().equals(passedFrameRate)) {
            return timecode.plus(trim.first);
          }
        }
        break;
      case START_AT_ZERO:
        timecode = Timecode.ofTicks(passedFrameRate, 0L, new Timecode.TimecodeFlag[0]);
        break;
      case FROM_FILE_CREATION_TIMESTAMP:
        try {
          // The creation time is formatted as hours, minutes, seconds and milliseconds and parsed
          // on a millisecond timebase. If the creation time cannot be read, the IOException is
          // logged and timecode stays null, so the method returns null.
          String tcwoFrames = new SimpleDateFormat("HH:mm:ss:SSS").format(entry.getCreationTime());
          timecode = Timecode.parse(TimeBase.MILLISECONDS, tcwoFrames);
        } catch (IOException e1) {
          logger.debug("Error accessing the creation time of input item {}.\n{}", entry, e1);
        }
        break;
      case OVERRIDE:
        timecode = Timecode.parseAtRate(passedFrameRate, preset.getTimestampOverride().getValue());
        break;
      case SUPPRESS:
        return null;
    }
    if (timecode != null) {
      RationalTime rationalTime =
          timecode.withTimebase(TimeBase.MICROSECONDS).toRationalTime();
      RationalTime off = trim.first;
      if (off != null) {
        rationalTime = rationalTime.plus(off);
      }
      // The timecode is rebuilt on a timebase of 1 over the rate rounded up, so 29.97 becomes
      // 1/30, and it carries no flags. The shifted time goes through microseconds so that the trim
      // offset can be added as a RationalTime.
      timecode = Timecode.ofSeconds(TimeBase.of(1L, (int) Math.ceil(passedFrameRate.doubleValue())),
          rationalTime.toSeconds(), new Timecode.TimecodeFlag[0]);
    }
    return timecode;
  }

  /**
   * Swaps width and height when needsRotation says so. A crop from the preset then replaces the
   * result entirely, so the crop size is used as given and is not rotated.
   */
  private static Resolution2 applyRotation(Resolution2 resolution, float rotation,
      Preset preset) {

    Resolution2 result = resolution;
    if (needsRotation(rotation, preset.getRotation().getValue())) {
      result = Resolution2.of3(resolution.getHeight(), resolution.getWidth());
    }

    CropSettings cropSize = preset.getCrop().getValue();
    if (cropSize != null) {
      result = Resolution2.of3(cropSize.getWidth(), cropSize.getHeight());
    }
    return result;
  }

  /**
   * Passes the display size as the second size of computeOutputSize, the parameter named
   * codedsize, together with the track's rotation angle and clean aperture.
   */
  private static Resolution2 resolveSourceSize(VideoTrack inputStream, Preset preset) {
    return computeOutputSize(inputStream.getFrameSize(), inputStream.getDisplaySize(),
        inputStream.getRotationAngle(), inputStream.getCleanAperture(), preset);
  }

  /**
   * Both sizes are rotated and cropped first. A fixed-size preset fits the second size against the
   * limit. The physical-aspect box-fit case fits, shrinks to the source aspect and evens the
   * dimensions. Otherwise the clean aperture or the rotated frame size is scaled by the preset.
   */
  public static Resolution2 computeOutputSize(@Nullable Resolution2 frameSize, @Nullable Resolution2 codedsize,
    float rotation, @Nullable CleanAperture cleanAperture, @Nonnull Preset preset) {

    Resolution2 rotatedFrameSize = frameSize == null ? null : applyRotation(frameSize, rotation, preset);
    Resolution2 rotatedCodedSize = codedsize == null ? null : applyRotation(codedsize, rotation, preset);

    Resolution2 resolution;

    if (preset.isFixedSize().getValue()) {
      // With a fixed size, the preset size caps the rotated second size through fitSizeToLimit,
      // which may keep the source or snap to a standard or halved size.
      return fitSizeToLimit(rotatedCodedSize, fitToPresetSize(preset, rotatedCodedSize));
    }

    if (AspectRatioOption.PHYSICAL == preset.getAspectRatioSetting().getValue() &&
        preset.getScaleMode().getValue() == ScaleMode.BOXFIT_KEEP_ASPECT_RATIO && rotatedCodedSize != null) {
      Dimension2 fitted = fitToPresetSize(preset, rotatedCodedSize)
          .shrinkToAspectRatio(rotatedCodedSize.getAspectRatio());
      int w = fitted.getWidth();
      int h = fitted.getHeight();
      // do not size to an odd number of pixels
      resolution = Resolution2.of3(w % 2 == 0 ? w : w - 1, h % 2 == 0 ? h : h - 1);
    } else {
      if (cleanAperture != null) {
        // The clean aperture is truncated to whole pixels and, unlike the frame size, is not
        // rotated or cropped first.
        resolution = fitToPresetSize(preset, Resolution2.of3((int) cleanAperture.getWidth(), (int) cleanAperture.getHeight()));
      } else {
        // default case
        resolution = fitToPresetSize(preset, rotatedFrameSize);
      }
    }

    return resolution;
  }

  /**
   * PHYSICAL takes the aspect of the computed output size. LIKE_SOURCE with a 90 or 270 degree
   * rotation takes the inverse of the resolved display aspect, so a 16:9 source becomes 9:16.
   * Every other case takes the resolved display aspect unchanged.
   */
  private static AspectRatio pixelAspectRatio(VideoTrack inputStream, Preset preset) {

    Resolution2 size = resolveSourceSize(inputStream, preset);
    AspectRatio ar = null;
    AspectRatioOption aspectRatioSetting = preset.getAspectRatioSetting().getValue();
    Rotation rotation = preset.getRotation().getValue();
    if (aspectRatioSetting.equals(AspectRatioOption.PHYSICAL)) {
      ar = size.getAspectRatio();
    } else if (aspectRatioSetting.equals(AspectRatioOption.LIKE_SOURCE)
        && needsRotation(inputStream.getRotationAngle(), rotation)) {
      ar = preset.getAspectRatioSetting().resolveRatio(inputStream.getDisplayAspectRatio()).inverse();
    } else {
      ar = preset.getAspectRatioSetting().resolveRatio(inputStream.getDisplayAspectRatio());
    }
    return ar;
  }

  /**
   * An explicit ROTATE_90 or ROTATE_270 returns true whatever the track angle. AUTOMATIC returns
   * true only when the angle is exactly 90 or 270, so -90 or 450 do not count.
   */
  private static boolean needsRotation(float rotation, Rotation rot) {
    if (Rotation.ROTATE_90.equals(rot) || Rotation.ROTATE_270.equals(rot)) {
      return true;
    }
    if (Rotation.AUTOMATIC.equals(rot) && Set.of(90f, 270f).contains(rotation)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the effective mode together with a mapping. The mapping is null for KEEP_LAYOUT and
   * KEEP_FIRST_TRACK_ONLY, and also for CUSTOM_MAPPING if the preset holds none. The AUTOMATIC
   * setting is first turned into a concrete mode from the file's pictures, the container and the
   * audio stream.
   */
  public static Pair<AudioMappingMode, AudioMapping> chooseChannelMapping(MediaFile file,
      Preset preset) {
    AudioMapping audioMapping = null;
    AudioMappingMode setting = preset.getChannelMappingOption().getValue();
    AudioMappingMode result = setting;
    List<Picture> pictures = file.getPictures();
    boolean isIndependentVideoTracks = pictures.size() > 1;
    // True only when there is exactly one picture and every plane of its layout reports
    // ChannelType.DISCRETE.
    boolean isSingleDiscreteChannel = pictures.stream()
        .anyMatch(
            picture -> picture.getChannelLayout().isPlanar().stream()
                .allMatch(mode -> mode.equals(ChannelType.DISCRETE)))
        && pictures.size() == 1;
    // Requires at least one picture, each with a MONO_1_0 layout. An empty list gives false.
    boolean isSingleMono = !pictures.isEmpty()
        && pictures.stream().allMatch(picture -> picture.getChannelLayout().equals(ChannelLayout2.MONO_1_0));
    int channelCount = pictures.stream().mapToInt(picture -> picture.getChannelLayout().getPlaneCount()).sum();
    MediaOption container = preset.getContainerOption().getValue();
    AudioStream audioStream = preset.getAudioStream().getValue();
    AudioCodec audioCodec = audioStream != null ? audioStream.getCodec() : null;

    // Containers in this set are never sent to combine-to-stereo or keep-first-track by the
    // automatic rules. A single discrete picture in them is split to mono instead.
    Set<MediaOption> combineInvulnerable = Sets.newHashSet(ContainerFormats.movFormat, ContainerFormats.mp4Format,
        ContainerFormats.mxfFormat, ContainerFormats.matroskaFormat, ContainerFormats.aviFormat,
        AVFoundationMuxer.MUXER_TYPE, ProResMuxerSink.FORMAT);

    Set<AudioStream> pcm = Sets.newHashSet(CodecRegistry.pcm24LeAudioCodec, CodecRegistry.pcm24BeAudioCodec,
        CodecRegistry.pcm16LeAudioCodec, CodecRegistry.pcm16BeAudioCodec);

    Set<AudioCodec> canRemixInCodec = Sets.newHashSet(Codec2.AAC, Codec2.AC3);

    if (setting == AudioMappingMode.AUTOMATIC) {
      // Several mono pictures written as PCM become one channel set holding channel 0 of each
      // stream, in picture order, with the layout chosen for that count. For a non-PCM stream they
      // are combined to stereo instead.
      if (isSingleMono && !combineInvulnerable.contains(container)) {
        if (pcm.contains(audioStream)) {
          List<ChannelRef> channels = new ArrayList<>();
          for (Picture picture : pictures) {
            channels.add(new ChannelRef(picture.getStreamIndex(), 0));
          }
          audioMapping = new AudioMapping(
              new ChannelSet(ChannelLayoutSet.forChannelCount(pictures.size()), channels));
        } else {
          result = AudioMappingMode.COMBINE_TO_STEREO;
        }
      } else if (isIndependentVideoTracks && !combineInvulnerable.contains(container)) {
        result = AudioMappingMode.KEEP_FIRST_TRACK_ONLY;
      } else if (isSingleDiscreteChannel
          && !preset.isKeepStereo().getValue() && !pcm.contains(audioStream)) {
        result = combineInvulnerable.contains(container) ? AudioMappingMode.SPLIT_TO_MONO
            : AudioMappingMode.COMBINE_TO_STEREO;
      } else {
        result = AudioMappingMode.KEEP_LAYOUT;
      }
    }

    // Each plane of each picture becomes its own mono set. For example, one stereo picture and one
    // mono picture give three mono outputs.
    if (result == AudioMappingMode.SPLIT_TO_MONO) {
      List<ChannelSet> allChannels = new ArrayList<>();
      for (Picture picture : pictures) {
        ChannelLayout2 layout = picture.getChannelLayout();
        int planeCount = layout.getPlaneCount();
        for (int channel = 0; channel < planeCount; ++channel) {
          allChannels.add(ChannelSet.ofMono(new ChannelRef(picture.getStreamIndex(), channel)));
        }
      }
      audioMapping = new AudioMapping(allChannels);
    } else if (result == AudioMappingMode.COMBINE_TO_STEREO) {
      // Takes the first two channels in picture order, across streams. Two mono streams 1 and 2
      // give (1,0) and (2,0). A stereo first picture supplies both channels, and the loop stops
      // once two are collected.
      List<ChannelRef> channels = new ArrayList<>();
      for (Picture picture : pictures) {
        ChannelLayout2 layout = picture.getChannelLayout();
        int planeCount = layout.getPlaneCount();
        for (int channel = 0; channel < planeCount && channels.size() < 2; ++channel) {
          channels.add(new ChannelRef(picture.getStreamIndex(), channel));
        }
        if (channels.size() > 1) {
          break;
        }
      }

      if (channels.size() == 2) {
        audioMapping = new AudioMapping(
            ChannelSet.ofStereo(channels.get(0), channels.get(1)));
      } else {
        logger.warn("Not enough input channels to create a stereo track, falling back to mono");
        // Falls back to the first channel, so at least one input channel must exist here.
        audioMapping = new AudioMapping(ChannelSet.ofMono(channels.get(0)));
      }
    } else if (result == AudioMappingMode.CUSTOM_MAPPING) {
      audioMapping = preset.getCustomMapping().getValue();
    }
    return Pair.of(result, audioMapping);
  }

  /**
   * Returns a pair of start offset and duration. IN2OUT uses the metadata in and out points when
   * both are set. GIVEN_LIMITS prefers a positive clip duration, then the clip end, then the rest
   * of the file. Other modes keep zero and the full file duration.
   */
  static Pair<RationalTime, RationalTime> computeTrimRange(SourceItem inputItem,
      MediaFile mediaFile, DescriptiveMetaData mediaDescription, Preset preset) {
    RationalTime off = RationalTime.ZERO;
    RationalTime duration = mediaFile.getDuration();
    TrimMode trimMode = preset.getTrimMode().getValue();
    if (TrimMode.IN2OUT.equals(trimMode)) {
      if (mediaDescription != null && mediaDescription.getInPoint() != null
          && mediaDescription.getOutPoint() != null) {
        off = mediaDescription.getInPoint();
        duration = adjustForVideoRate(mediaDescription.getOutPoint().minus(mediaDescription.getInPoint()), mediaFile);
      }
    } else if (TrimMode.GIVEN_LIMITS.equals(trimMode)) {
      off = inputItem.getClipOffset();
      if (inputItem.hasClipDuration() && inputItem.getClipDuration().isAfter(RationalTime.ZERO)) {
        duration = inputItem.getClipDuration();
      } else if (inputItem.hasClipEnd()) {
        duration = adjustForVideoRate(inputItem.getClipEnd().minus(off), mediaFile);
      } else {
        duration = mediaFile.getDuration().minus(off);
      }
    }

    // A preset range offset widens the range around the trim point, clamped to the file length.
    // For example, with off 10, duration 5, offset 2 and a file of 20, off becomes 8 and the
    // duration becomes 9. Because 8 + 7 + 2 = 17 does not exceed 20, nuDur is used with the offset
    // added.
    RationalTime rangeOffset = preset.getRangeOffset().getValue();
    if (rangeOffset != null) {
      RationalTime nuDur;
      // relative to trim point
      if (off.isBefore(rangeOffset)) {
        // When the trim start is earlier than the offset, the range starts at zero and the trim
        // start is added to the duration.
        nuDur = duration.plus(off);
        off = RationalTime.ZERO;
      } else {
        nuDur = duration.plus(rangeOffset);
        off = off.minus(rangeOffset);
      }
      if (off.plus(nuDur).plus(rangeOffset).isAfter(mediaFile.getDuration())) {
        duration = mediaFile.getDuration().minus(off);
      } else {
        duration = nuDur.plus(rangeOffset);
      }
    }
    return Pair.of(off, duration);
  }

  /**
   * Only fixed-frame-rate tracks in a container that lists video get getFrameRate().toTimestamp() added.
   * Everything else is returned unchanged.
   */
  private static RationalTime adjustForVideoRate(RationalTime duration, MediaFile mediaFile) {
    VideoTrack inputStream = mediaFile.getVideoTrack();
    boolean maybeTelecine = inputStream != null && mediaFile.getContainer().getMediaTypes().contains(MediaType.VIDEO);
    if (maybeTelecine && inputStream.isFixedFrameRate()) {
      return duration.plus(inputStream.getFrameRate().toTimestamp());
    }
    return duration;
  }

  /**
   * Returns only a duration. IN2OUT delegates to the metadata's effectiveRange. GIVEN_LIMITS
   * checks the clip end first and then a positive clip duration, capped at what remains of the
   * file after the offset. Other modes return the full file duration. IN2OUT needs a
   * DescriptiveMetaData component on the entry.
   */
  static RationalTime computeTrimLimits(SourceItem inputItem, Preset preset) {
    Entry e = inputItem.getItem();
    MediaFile file = e.getComponent(MediaFile.class);
    RationalTime duration = file.getDuration();
    DescriptiveMetaData frameRate = e.getComponent(DescriptiveMetaData.class);
    if (preset.getTrimMode().getValue() == TrimMode.IN2OUT) {
      return frameRate.effectiveRange(duration);
    } else if (preset.getTrimMode().getValue() == TrimMode.GIVEN_LIMITS) {
      RationalTime off = inputItem.getClipOffset();
      if (inputItem.hasClipEnd()) {
        duration = inputItem.getClipEnd().minus(off);
      } else {
        if (inputItem.hasClipDuration() && inputItem.getClipDuration().isAfter(RationalTime.ZERO)) {
          duration = RationalTime.min(inputItem.getClipDuration(),  file.getDuration().minus(off));
        } else {
          duration = file.getDuration().minus(off);
        }
      }
      return duration;
    } else {
      return duration;
    }
  }

  /**
   * Starts from the target rate's frame duration and halves it when the check against the frame or
   * field rate triggers. If the source timebase is finer, the denominator is then raised towards
   * it, capped at 12000, and the numerator is reset to 1.
   */
  static TimeBase computeFrameDuration(VideoTrack inputTrack, FrameRate toRate, ScanType scanType) {
    TimeBase result = toRate.getFrameDuration();
    double rateFactor = scanType == ScanType.PROGRESSIVE ? 1.0 : 0.5;
    // halve the frame duration when it exceeds the (field) rate
    if (result.doubleValue() > (toRate.doubleValue() * rateFactor)) {
      result = TimeBase.of(result.getNumerator(), result.getDenominator() * 2);
    }

    if (inputTrack != null) {
      // refine the timebase towards the source timebase, limited to 12000
      if (inputTrack.getTimeBase().getDenominator() / result.getDenominator() > 1
          && result.getDenominator() < 12000) {
        long maxTimeBase = Math.min(inputTrack.getTimeBase().getDenominator(), 12000);
        long numerator = 1;
        long denominator = maxTimeBase / result.getDenominator();
        result = TimeBase.of(numerator, result.getDenominator() * denominator);
      }
    }

    return result;
  }

  /**
   * Deinterlacing is considered only when isInterlaced is true and no telecine is planned. tc cannot
   * be null here, since its own null cases are already excluded above.
   */
  static DeinterlaceSettings buildDeinterlace(MediaFile file, Preset preset) {
    VideoTrack sourceStream = file.getVideoTrack();
    VideoTrack targetStream = buildOutputTrack(file, preset);
    if (sourceStream == null || targetStream == null) {
      return null;
    }
    ScanType sourceScan = sourceStream.getScanType();
    ScanType targetScan = preset.getScanTypeOverride().getValue().resolve(sourceScan);
    FrameRate sourceFrameRate = sourceStream.getFrameRate();
    FrameRate targetFrameRate = targetStream.getFrameRate();
    boolean switchToDeinterlace = false;
    DeinterlaceMode mode = null;

    FrameRateConversion frameRateChangeMode = preset.getFrameRateConversion().getValue();

    // Calling buildTelecine here also fires its interlaced-encoder check when the target scan is
    // not progressive.
    TelecineSettings tc = buildTelecine(file, preset);

    if (sourceStream.isInterlaced() && !tc.telecine) {
      if (targetScan.equals(ScanType.PROGRESSIVE)) {
        switchToDeinterlace = true;
        mode = sourceFrameRate.doubleValue() < targetFrameRate.doubleValue()
            && !ratesMatch(sourceFrameRate, targetFrameRate, frameRateChangeMode)
                ? DeinterlaceMode.FRAME_FOR_EACH_FIELD
                : DeinterlaceMode.FRAME_FOR_EACH_FRAME;
      } else if (!targetScan.equals(sourceScan)) {
        switchToDeinterlace = true;
        mode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
      } else if (!ratesMatch(sourceFrameRate, targetFrameRate, frameRateChangeMode)) {
        switchToDeinterlace = true;
        mode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
      }
    }
    return new DeinterlaceSettings(switchToDeinterlace, mode);
  }

  /**
   * Handles only non-progressive targets, which require a hardware-accelerated encoder or throw
   * IllegalStateException. A 29.97 or 30 target from a source that matches 24 fps gets the "23"
   * telecine pattern. For example, 23.976 against 24 differs by about 0.1%, a strict match.
   */
  static TelecineSettings buildTelecine(MediaFile file, Preset preset) {
    VideoTrack sourceStream = file.getVideoTrack();
    VideoTrack targetStream = buildOutputTrack(file, preset);
    if (sourceStream == null || targetStream == null) {
      return null;
    }
    boolean interlacedOutput = false;
    boolean telecine = false;
    String telecinePattern = null;

    ScanType sourceScan = sourceStream.getScanType();
    ScanType targetScan = preset.getScanTypeOverride().getValue().resolve(sourceScan);
    FrameRate sourceFrameRate = sourceStream.getFrameRate();
    FrameRate targetFrameRate = targetStream.getFrameRate();
    VideoEncoder encoder = preset.getVideoEncoder().getValue();

    FrameRateConversion frameRateChangeMode = preset.getFrameRateConversion().getValue();

    if (!targetScan.equals(ScanType.PROGRESSIVE)) {
      Preconditions.checkState(encoder.isHardwareAccelerated(),
          "Interlaced output requested for an encoder " + "that does not support it");
      if (Sets.newHashSet(FrameRate.NTSC_FPS_29_97, FrameRate.FPS_29_97, FrameRate.FPS_30).contains(targetFrameRate)
          && ratesMatch(sourceFrameRate, FrameRate.FPS_24, frameRateChangeMode)) {
        // telecine pattern for 24 fps input rates
        telecine = true;
        telecinePattern = "23";
      } else if (!targetScan.equals(sourceScan)) {
        interlacedOutput = true;
      } else if (!ratesMatch(sourceFrameRate, targetFrameRate, frameRateChangeMode)) {
        interlacedOutput = true;
      }
    }
    return new TelecineSettings(interlacedOutput, telecine, telecinePattern);
  }

  /**
   * Defaults to 1/1 for a null file, no video track, a passthrough preset, or when no ratio was
   * chosen.
   */
  static IntRational computeRateScale(MediaFile file, Preset preset) {
    IntRational rateScale = IntRational.of(1, 1);
    if (file != null && file.getVideoTrack() != null && !preset.isPassthrough().getValue()) {
      FrameRateChange frameRateChange = buildFrameRateChange(file, preset);
      if (frameRateChange.ratio != null) {
        rateScale = frameRateChange.ratio;
      }
    }
    return rateScale;
  }

  /**
   * Compares the effective source rate, scaled by the deinterlace factor, with the effective
   * target rate, which is either the telecine base rate or the target scaled by the interlace
   * factor. A ratio is picked through a cascade of strict and then loose checks. If the ratio
   * alone cannot reach the target, a filter mode is chosen as well.
   */
  static FrameRateChange buildFrameRateChange(MediaFile file, Preset preset) {
    VideoTrack sourceStream = file.getVideoTrack();
    if (sourceStream == null) {
      return null;
    }
    DeinterlaceSettings deinterlaceSettings = buildDeinterlace(file, preset);

    TelecineSettings telecineSettings = buildTelecine(file, preset);

    VideoTrack targetStream = buildOutputTrack(file, preset);
    if (deinterlaceSettings == null || telecineSettings == null || targetStream == null) {
      return null;
    }

    IntRational rational = null;
    FrameRate rateChangeTo = null;
    FrameRateConversion rateFilterMode = null;
    FrameRate sourceRate = sourceStream.getFrameRate();
    FrameRate targetRate = targetStream.getFrameRate();

    // source rate scaled by the deinterlace rate factor
    FrameRate modifiedSourceRate = FrameRate.of2(
        sourceRate.getNumerator() * deinterlaceSettings.getRateFactor(),
        sourceRate.getDenominator());

    FrameRate modifiedTargetRate = null;
    if (telecineSettings.telecine) {
      Preconditions.checkState(targetStream.getScanType() != ScanType.PROGRESSIVE,
          "Telecinine signaled for progressive output");
      // Only the "23" pattern is handled. An exact 30 target maps to 24, and any other telecine
      // target maps to the NTSC film rate. Any other pattern throws IllegalStateException.
      if (telecineSettings.telecinePattern.equals("23")) {
        if (targetRate.equals(FrameRate.FPS_30)) {
          modifiedTargetRate = FrameRate.FPS_24;
        } else {
          modifiedTargetRate = FrameRate.NTSC_FILM_FPS_24;
        }
      } else {
        throw new IllegalStateException("Unhandled telecine case");
      }
    } else {
      modifiedTargetRate = FrameRate.of2(
          targetRate.getNumerator() * telecineSettings.getRateFactor(),
          targetRate.getDenominator());
    }

    // Half the source rate, and half and double the target rate, let a rate near a factor of two
    // be handled by the ratio alone. For example, 59.94 against 30 halves to 29.97, which is
    // within the strict tolerance, so targetRate2Above is used provided fpsRatio's numerator is
    // not 1.
    FrameRate sourceRate2 = FrameRate.fromRational(modifiedSourceRate.multiply(IntRational.of(1, 2)));
    FrameRate targetRate2Below = FrameRate.fromRational(modifiedTargetRate.multiply(IntRational.of(1, 2)));
    FrameRate targetRate2Above = FrameRate.fromRational(modifiedTargetRate.multiply(IntRational.of(2, 1)));
    IntRational fpsRatio = modifiedTargetRate.multiply(modifiedSourceRate).reduce();

    if (!modifiedSourceRate.equals(modifiedTargetRate)) {
      FrameRateConversion frameRateChangeMode = preset.getFrameRateConversion().getValue();
      // Conform, set either by the preset flag or by the conversion mode, uses the direct target
      // ratio whatever the gap. Otherwise the strict checks run before the loose ones, and the
      // loose ones count only in AUTOMATIC mode.
      if (preset.isConform().getValue() || frameRateChangeMode.equals(FrameRateConversion.CONFORM)) {
        // enforce target fps
        rational = modifiedTargetRate.multiply(modifiedSourceRate);
      } else if (rateDifference(modifiedSourceRate, modifiedTargetRate) < STRICT_RATE_TOLERANCE) {
        // simple case
        rational = modifiedTargetRate.multiply(modifiedSourceRate);
      } else if (fpsRatio.getDenominator() != 1
          && rateDifference(modifiedSourceRate, targetRate2Below) < STRICT_RATE_TOLERANCE) {
        rational = targetRate2Below.multiply(modifiedSourceRate);
      } else if (fpsRatio.getNumerator() != 1
          && rateDifference(sourceRate2, modifiedTargetRate) < STRICT_RATE_TOLERANCE) {
        rational = targetRate2Above.multiply(modifiedSourceRate);
      } else if (rateDifference(modifiedSourceRate, modifiedTargetRate) < LOOSE_RATE_TOLERANCE
          && frameRateChangeMode.equals(FrameRateConversion.AUTOMATIC)) {
        rational = modifiedTargetRate.multiply(modifiedSourceRate);
      } else if (fpsRatio.getDenominator() != 1
          && rateDifference(modifiedSourceRate, targetRate2Below) < LOOSE_RATE_TOLERANCE
          && frameRateChangeMode.equals(FrameRateConversion.AUTOMATIC)) {
        rational = targetRate2Below.multiply(modifiedSourceRate);
      } else if (fpsRatio.getNumerator() != 1
          && rateDifference(sourceRate2, modifiedTargetRate) < LOOSE_RATE_TOLERANCE
          && frameRateChangeMode.equals(FrameRateConversion.AUTOMATIC)) {
        rational = targetRate2Above.multiply(modifiedSourceRate);
      }
      // This is the rate reached after applying the chosen ratio, computed in long arithmetic
      // before being reduced back to an IntRational. With no ratio it is the unchanged effective
      // source rate.
      FrameRate afterFrameRateChange = rational != null ?
          FrameRate.fromRational(LongRational.ofInt(modifiedSourceRate).multiply(LongRational.ofInt(rational)).reduce().toIntRational()) :
          modifiedSourceRate;
      // If the ratio does not land exactly on the target, a filter is needed. A reduced rateChange
      // with denominator 1 uses drop-duplicate in AUTOMATIC or DROP_DUPLICATE_FRAMES mode and
      // blend otherwise. Numerator 1 always uses drop-duplicate. Any other ratio uses blend in
      // AUTOMATIC or BLEND mode and drop-duplicate otherwise.
      if (!afterFrameRateChange.equals(modifiedTargetRate)) {
        rateChangeTo = modifiedTargetRate;
        IntRational rateChange = modifiedTargetRate.multiply(afterFrameRateChange)
            .reduce();
        if (rateChange.getDenominator() == 1) {
          rateFilterMode = Sets.newHashSet(FrameRateConversion.AUTOMATIC,
                  FrameRateConversion.DROP_DUPLICATE_FRAMES).contains(frameRateChangeMode)
              ? FrameRateConversion.DROP_DUPLICATE_FRAMES
              : FrameRateConversion.BLEND;
        } else if (rateChange.getNumerator() == 1) {
          rateFilterMode = FrameRateConversion.DROP_DUPLICATE_FRAMES;
        } else {
          rateFilterMode = Sets
              .newHashSet(FrameRateConversion.AUTOMATIC, FrameRateConversion.BLEND)
              .contains(frameRateChangeMode)
              ? FrameRateConversion.BLEND
              : FrameRateConversion.DROP_DUPLICATE_FRAMES;
        }
      }
    }
    return new FrameRateChange(rational, rateChangeTo, rateFilterMode);
  }

  /**
   * Compares the input track with the built output track. The pixel format is compared by
   * reference, the frame size after applying the preset's rotation and crop to the input, and the
   * colour matrix and range with null-safe equals. The pixel aspect ratio is checked separately.
   */
  static ScaleChange computeScaleChange(MediaFile file, Preset preset) {
    boolean scaleChange = false;
    Resolution2 resizeTo = null;
    PixelFormat chromaChangeTo = null;
    AspectRatio parChangeTo = null;
    ColorMatrix colorSpace = null;
    ColorRange colorRange = null;
    boolean interlacedAware = false;

    VideoTrack inputStream = file.getVideoTrack();
    VideoTrack targetStream = buildOutputTrack(file, preset);

    PixelFormat outputChromaLocation = targetStream.getPixelFormat();

    ColorMatrix outputSpace = targetStream.getColorSpaceInfo();
    ColorRange tf = targetStream.getColorRange();

    Resolution2 libX264TargetSize = applyRotation(inputStream.getFrameSize(), inputStream.getRotationAngle(), preset);
    Resolution2 targetSize = targetStream.getFrameSize();

    if (inputStream.getPixelFormat() != outputChromaLocation
        || !libX264TargetSize.equals(targetSize)
        || !Objects.equals(inputStream.getColorSpaceInfo(), outputSpace)
        || !Objects.equals(inputStream.getColorRange(), tf)) {
      scaleChange = true;
      if (outputChromaLocation != null) {
        chromaChangeTo = outputChromaLocation;
      }
      if (outputSpace != null) {
        colorSpace = outputSpace;
      }
      if (tf != null) {
        colorRange = tf;
      }

      if (targetSize != null) {
        resizeTo = targetSize;
      }
      // check if the filtering will be interlace aware
      if (inputStream.getScanType() != ScanType.PROGRESSIVE
          && inputStream.getScanType() == targetStream.getScanType()) {
        interlacedAware = true;
      }

      logger.debug(
          "Determined required scaling {} {} {} {}, interlaced-aware = {}",
          resizeTo, chromaChangeTo, colorSpace, colorRange, interlacedAware);
    }
    if (!Objects.equals(inputStream.getPixelAspectRatio(), targetStream.getPixelAspectRatio())) {
      parChangeTo = targetStream.getPixelAspectRatio();
      logger.debug("Determined required pixel aspect ratio correction to {}", parChangeTo);
    }

    return new ScaleChange(scaleChange, resizeTo, chromaChangeTo, parChangeTo, outputSpace,
        tf, interlacedAware);
  }

  /**
   * Returns the larger rate divided by the smaller minus one, so the result is the same in either
   * order. For example, 25 against 24 gives about 0.0417.
   */
  private static double rateDifference(FrameRate rate1, FrameRate rate2) {
    double d1 = rate1.doubleValue();
    double d2 = rate2.doubleValue();
    return Math.abs(d1 > d2 ? d1 / d2 : d2 / d1) - 1d;
  }

  /**
   * Within 0.2% always matches. Within 5% matches only in AUTOMATIC mode.
   */
  private static boolean ratesMatch(FrameRate rate1, FrameRate rate2,
      FrameRateConversion conversionMode) {
    double diff = rateDifference(rate1, rate2);
    return (diff < STRICT_RATE_TOLERANCE) || (diff < LOOSE_RATE_TOLERANCE &&
        conversionMode == FrameRateConversion.AUTOMATIC);
  }

  /**
   * Throws IllegalArgumentException unless the preset's encoder is H.264. It returns the first
   * level in enum order whose supports check accepts the built output track, or null if none does.
   */
  static H264Level findH264Level(MediaFile file, Preset preset) {
    Preconditions.checkArgument(preset.getVideoEncoder().getValue().getCodec()
        .equals(Codec2.H264), "Level only applicable for H.264");
    VideoTrack targetTrack = buildOutputTrack(file, preset);
    for (H264Level level : H264Level.values()) {
      if (level.supports(targetTrack)) {
        return level;
      }
    }
    return null;
  }

  /**
   * Both arguments must be non-null, otherwise checkNotNull throws NullPointerException. The
   * channel count comes from the preset's FFmpegTrack for the stream's sample rate.
   */
  static int resolveChannelCount(Picture audioStream, Preset preset) {
    Preconditions.checkNotNull(preset);
    Preconditions.checkNotNull(audioStream);
    FFmpegTrack selectedFFmpegTrack = preset.getFfmpegTrack().getValue();
    return selectedFFmpegTrack.channelsFor(audioStream.getSampleRate());
  }

  /**
   * rate2 is first converted to its NTSC form. The check is whether multiply on rate1 and that
   * rate reduces to a whole number, that is, denominator 1.
   */
  private static boolean isIntegerMultiple(FrameRate rate1,
      FrameRate rate2) {
    FrameRate ntscRate = rate2.toNtsc();
    IntRational ratio = rate1.multiply(ntscRate).reduce();
    return ratio.getDenominator() == 1;
  }

  /**
   * Two areas count as close when their ratio lies strictly between 0.7 and 1.3.
   */
  private static double SIZE_TOLERANCE = 0.3;
  /**
   * Checked in this order by fitSizeToLimit, and the first match with the same snapped aspect
   * ratio and a close area wins.
   */
  private static Resolution2[] STANDARD_SIZES = new Resolution2[] {
      Resolution2.UHD_8K, Resolution2.UHD_4K, Resolution2.FULL_HD, Resolution2.HD_720, Resolution2.QHD,
      Resolution2.FWVGA };

  private static boolean isSizeClose(Resolution2 r, Resolution2 small) {
    // For example, 1920x1080 against 1920x1200 gives 2073600 / 2304000 = 0.9, which is close.
    double rScale = (double) r.getArea() / small.getArea();
    return rScale > 1d - SIZE_TOLERANCE && rScale < 1d + SIZE_TOLERANCE;
  }

  /**
   * The size the preset's size setting gives for the source: the source itself, a fixed or custom
   * size, or a scaled one.
   */
  private static Resolution2 fitToPresetSize(Preset preset, Resolution2 source) {
    // A null source is passed on as null, and a null resolved size gives null.
    Resolution size = preset.getSize().resolve(source == null ? null : Resolution.copyOf(source));
    return size == null ? null : Resolution2.fromSize(size);
  }

  /**
   * The source is kept when it is smaller than the requested size or close to it in area.
   * Otherwise the first close standard size with the same aspect is used. Failing that, the source
   * is halved repeatedly until it is at or below the requested area or close to it.
   */
  public static Resolution2 fitSizeToLimit(Resolution2 source, Resolution2 userSize) {

    // do not fit content to an even smaller value than the source frame
    if (source.getArea() < userSize.getArea()) {
      return source;
    } else if (isSizeClose(source, userSize)) {
      return source;
    } else {
      // look for a standard size with the source's aspect ratio close to the requested size
      Resolution2 result = null;
      for (Resolution2 size : STANDARD_SIZES) {
        if (AspectRatio.snapToKnown(size.getAspectRatio()).equals(AspectRatio.snapToKnown(source.getAspectRatio()))
            && isSizeClose(size, userSize)) {
          result = size;
          break;
        }
      }
      if (result != null) {
        return result;
      } else {
        // try halving
        result = source;
        // For example, a 1000x1000 source with a 300x300 request and no matching standard size
        // halves to 500x500, which is still larger and not close. It then halves to 250x250, which
        // is below 90000 and so is returned. Integer division drops odd pixels.
        do {
          result = Resolution2.of3(result.getWidth() / 2, result.getHeight() / 2);
        } while (result.getArea() > userSize.getArea() && !isSizeClose(result, userSize));
        return result;
      }
    }
  }

  /**
   * Bitrate reference: 50 Mbit/s for the reference size at the reference rate, scaled by quality,
   * codec, rate and area.
   */
  static long BASE_BITRATE = 50_000_000L;
  static Resolution2 REFERENCE_SIZE = Resolution2.FULL_HD;
  static FrameRate REFERENCE_RATE = FrameRate.FPS_24;
  /**
   * Dampens the linear increase for rates above the reference rate.
   */
  static double HIGH_RATE_FACTOR = 0.7;

  /**
   * Estimate the average bit rate for an output
   */
  public static int estimateBitrate(Resolution2 size, FrameRate frameRate, VideoEncoder encoder,
      double quality) {
    // For example, at the reference size with 48 fps, quality 1 and the x264 encoder, the rate
    // factor is 2 * 0.7 = 1.4. The estimate is 50,000,000 * 0.7 * 1.4 = 49,000,000. The cast to
    // int saturates at Integer.MAX_VALUE for very large products.
    double rateFactor = bitrateRateFactor(frameRate);
    double sizeFactor = ((double) size.getArea() / REFERENCE_SIZE.getArea());
    return (int) (BASE_BITRATE * quality * bitrateCodecFactor(encoder) * rateFactor * sizeFactor);
  }

  static double bitrateCodecFactor(VideoEncoder encoder) {
    // HEVC is checked by codec, while the two H.264 factors apply only to those exact registry
    // encoders. Every other encoder gets 1.
    if (encoder.getCodec().equals(VideoCodec.HEVC)) {
      return 0.5;
    } else if (encoder.equals(CodecRegistry.openH264VideoCodec)) {
      return 1.5;
    } else if (encoder.equals(CodecRegistry.x264VideoCodec)) {
      return 0.7;
    } else {
      return 1;
    }
  }

  static double bitrateRateFactor(FrameRate frameRate) {
    double result = frameRate.doubleValue() / REFERENCE_RATE.doubleValue();
    // Rates at or below the reference never lower the estimate, because the factor is clamped to
    // 1. For example, 60 fps gives 2.5 * 0.7 = 1.75.
    if (result > 1) {
      result = result * HIGH_RATE_FACTOR;
    } else {
      result = 1;
    }
    return result;
  }

  static FrameRate applyRateFilter(FrameRate toRate, MediaOption mediaOption) {
    // MXF and MXF D10 outputs snap the rate to its NTSC form. A null rate stays null, and other
    // containers are unchanged.
    if (Sets.newHashSet(ContainerFormats.mxfFormat, ContainerFormats.mxfD10Format).contains(mediaOption)) {
      return toRate == null ? null : toRate.toNtsc();
    } else {
      return toRate;
    }
  }

  public static List<FrameRateConversion> listConversionModes(InputAnalysisResults stream,
      Preset preset) {
    List<FrameRateConversion> modes = new ArrayList<>();
    // Conform presets offer only CONFORM. Otherwise AUTOMATIC is always offered first. With a
    // known source rate, BLEND is added only when the source is not an integer multiple of the
    // resolved target rate, followed by drop-duplicate and conform.
    if (preset.isConform().getValue()) {
      modes.add(FrameRateConversion.CONFORM);
    } else {
      modes.add(FrameRateConversion.AUTOMATIC);
      FrameRate sourceRate = stream.getSourceFrameRate();
      if (sourceRate != null) {
        if (!isIntegerMultiple(sourceRate, applyRateFilter(preset.getFrameRate().resolveRate(sourceRate), preset.getContainerOption().getValue()))) {
          modes.add(FrameRateConversion.BLEND);
        }
        modes.add(FrameRateConversion.DROP_DUPLICATE_FRAMES);
        modes.add(FrameRateConversion.CONFORM);
      }
    }
    return modes;
  }

  /**
   * Compares by identity. 16-, 24- and 32-bit little-endian integer PCM map to 32-bit float PCM,
   * ALAC maps to FLAC, and anything else, including null, gives null.
   */
  public static AudioCodec mapVideoFormat(AudioCodec videoFormat) {
    if (videoFormat == Codec2.PCM_S16_LE || videoFormat == Codec2.PCM_S24_LE || videoFormat == Codec2.PCM_S32_LE) {
      return Codec2.PCM_F32_LE;
    }
    if (videoFormat == Codec2.ALAC) {
      return Codec2.FLAC;
    }
    return null;
  }
}
