/*
 * Plans how one source is turned into output under a TranscodingPreset. buildOutputSettings
 * derives the target VideoTrack: size, aspect ratio, pixel format, colour, rate, scan type, time
 * base and FourCC. Each decision method rebuilds that track and compares it with the source.
 * telecineDecision feeds deinterlaceDecision, both feed frameRateDecision, and scalingDecision
 * compares size and colour. Rates are compared by relative difference against a strict 0.2%
 * tolerance, and against a loose 5% tolerance only under AUTOMATIC conversion. Further helpers
 * compute trim limits, timecode, audio channel mappings, allowed conversion modes and the H.264
 * level, and no state is kept beyond the logger.
 */
package de.lanteno.media.components.options;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.content.RegularFile;
import de.lanteno.math.IntRational;
import de.lanteno.math.RationalBuilder;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AspectRatios;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackDefaults;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.format.MediaFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPlanner {

  private static Logger log = LoggerFactory.getLogger(OutputPlanner.class);
  /**
   * Example: 25 and 25.04 fps differ by 0.16%, so they count as the same rate under this
   * tolerance.
   */
  private static final double FRAME_RATE_TOLERANCE = 0.002d; // 0.2%
  /**
   * Example: 25 and 24 fps differ by 25/24-1, about 4.2%, which is within this tolerance but not
   * the strict one.
   */
  public static final double LOOSE_RATE_TOLERANCE = 0.05d; // 5%;

  /**
   * Returns null for a missing source or a skipped preset. The decision methods read the result
   * without a null check, so they need a non-null source and an unskipped preset.
   */
  static VideoTrack buildOutputSettings(final VideoTrack source, TranscodingPreset preset) {
    if (source == null || preset.skipped().get())
      return null;

    FrameContextBuilder builder = new FrameContextBuilder();
    VideoEncoder encoder = preset.videoEncoder().get();

    if (preset.streamCopy().get()) {
      // Stream copy takes every property from the source but clears the FourCC, which the MOV
      // branch below may set again.
      builder.setSource(source);
      builder.setFourcc((FourCC) null);
    } else {
      CropSettings crop = preset.crop().get();
      // A crop replaces both the storage size and the display size with the crop rectangle.
      Resolution inputSize =
          crop != null ? Resolution.of(crop.getWidth(), crop.getHeight()) : source.getResolution();
      Resolution displaySize =
          crop != null ? Resolution.of(crop.getWidth(), crop.getHeight())
              : source.getDisplayResolution();
      Resolution outputSize;

      if (AspectRatioOption.PHYSICAL == preset.aspectRatioOption().get()
          && preset.fitMode().get() == FitMode.BOXFIT_KEEP_ASPECT_RATIO) {
        /* for PHYSICAL AR we have to compute the output size using the correct pixel aspect ratio */
        Dimension2 dims =
            preset.scalingMode().apply(displaySize).dimensionsFor(displaySize.getAspectRatio());
        int w = dims.getWidth();
        int h = dims.getHeight();
        // Odd dimensions are rounded down to even ones, e.g. a fit of 721x405 becomes 720x404.
        int x = w % 2 == 0 ? w : w - 1;
        int y = h % 2 == 0 ? h : h - 1;
        outputSize = Resolution.of(x, y);
      } else {
        outputSize = preset.scalingMode().apply(inputSize);
      }
      // For PHYSICAL the aspect is taken from the output frame itself. Other options derive it
      // from the source pixel aspect ratio.
      AspectRatio outAspect =
          AspectRatioOption.PHYSICAL == preset.aspectRatioOption().get() ? outputSize
              .getAspectRatio() : preset.aspectRatioOption().apply(source.getPixelAspectRatio());
      builder.setWidth(outputSize.getWidth());
      builder.setHeight(outputSize.getHeight());
      builder.setPixelAspectRatio(AspectRatios.computeRatio(outputSize, outAspect));
      builder.setCodec(encoder.getCodec());
      PixelFormat pixelFormat = preset.pixelFormat().get();
      if (pixelFormat == null) {
        checkState(encoder != null, "video encoder cannot be null here");
        // Without an explicit pixel format, the encoder's first listed format is used.
        pixelFormat = encoder.getPixelFormats().get(0);
      }
      builder.setPixelFormat(pixelFormat);
      ColorRange3 colorRange = preset.colorRange().get();
      // Unset colour range and matrix fall back to defaults for the codec, and the matrix default
      // also depends on the output size.
      builder.setColorRange(
          colorRange != null ? colorRange : TrackDefaults.defaultColorRange(encoder.getCodec()));
      ColorMatrix colorMatrix = preset.colorMatrix().get();
      builder.setColorMatrix(colorMatrix != null ? colorMatrix : TrackDefaults.defaultColorMatrix(
          encoder.getCodec(), outputSize));
    }

    // The preset's rate option is applied to the source rate, and the result is turned into a
    // field rate when the container is MXF.
    FrameRate frameRate =
        adjustRateForSource(preset.frameRateOption().apply(source.getFrameRate()),
            preset.containerDescriptor().get());
    builder.setFrameRate(frameRate);

    // Stream copy keeps the source scan type; otherwise the preset option resolves it against the
    // source.
    ScanType scanType =
        preset.streamCopy().get() ? source.getScanType() : preset.scanTypeOption().get()
            .resolve(source.getScanType());

    builder.setScanType(scanType);
    builder.setTimeBase(effectiveFrameRate(frameRate, scanType));

    // set FourCC last since it relies on other properties of the builder
    if (preset.containerDescriptor().get().getCodec().equals(ContainerFormat.MOV)) {
      if (preset.fourccOverride().get() == null) {
        // Detection runs on a build of everything set so far. A recognised XDCAM preset fixes both
        // the FourCC and the bitrate.
        XdcamPreset xdcamPreset = XdcamPreset.detect(builder.build());
        if (xdcamPreset != null) {
          builder.setFourcc(FourCC.fromString(MediaFormat.fromType(xdcamPreset).getCode()));
          builder.setBitrate(xdcamPreset.getBitrate());
        } else if (encoder != null && Codec.PRORES.equals(encoder.getCodec())) {
          NamedEntity profile = preset.profile().get();
          // A ProRes FourCC comes only from a ProResProfile profile; any other profile leaves the
          // FourCC as set above.
          if (profile != null && profile instanceof ProResProfile) {
            builder.setFourcc(FourCC.fromString(((ProResProfile) profile).getFourcc()));
          }
        }
      } else {
        // An explicit override wins over any detected FourCC.
        builder.setFourcc(FourCC.fromString(preset.fourccOverride().get()));
      }
    }

    return builder.build();
  }

  /**
   * Returns null when the rate is null or not one of the ten listed standard rates, or when
   * timecode handling is SUPPRESS. The duration is taken from the item's override if present, else
   * from the container. OVERRIDE replaces it with the preset timecode parsed at the given rate.
   * The start of the limits is then added in ticks of the duration's own time base.
   */
  static Timecode computeRateLimit(final MediaContainer container, final MediaItem item,
      final Pair<Timestamp2, Timestamp2> limits, final FrameRate rate, final TranscodingPreset preset) {
    if (rate == null) {
      return null;
    }

    if (Sets.newHashSet(FrameRate.FPS_24, FrameRate.FPS_25, FrameRate.FILM_FPS_23_976, FrameRate.FPS_30,
        FrameRate.FPS_50, FrameRate.FPS_59_94, FrameRate.FPS_29_97, FrameRate.FPS_48,
        FrameRate.FPS_60, FrameRate.FPS_120).contains(rate) == false) {
      return null;
    }

    Timecode duration = null;

    if (item != null) {
      duration = item.getDurationOverride();
    }

    if (duration == null) {
      duration = container.getDuration();
    }

    TimecodeHandling handling = preset.timecodeHandling().get();

    if (handling.equals(TimecodeHandling.SUPPRESS)) {
      return null;
    }

    if (handling.equals(TimecodeHandling.OVERRIDE)) {
      duration = Timecode.fromTimecode(rate, preset.timecodeOverride().get());
    }

    Timestamp2 start = limits.first;

    if (duration != null) {
      // The start is converted into the duration's time base before its ticks are added, so both
      // tick counts use the same clock.
      duration = Timecode.of(duration.getClock(), duration.getTicks() +
          start.convert(duration.getTimeBase()).ticks);
    }

    return duration;
  }


  /**
   * Requires at least one audio track; any mode other than the two handled here throws.
   */
  static AudioMapping createAudioMapping(final MediaContainer container, final ChannelMappingMode mode) {
    List<AudioTrack> list = container.getAudioTracks();
    checkArgument(!list.isEmpty(), "Cannot create mapping for input with no audio");
    if (mode == ChannelMappingMode.SPLIT_TO_MONO) {
      // One mono output per channel of every track, in track order. For example, a stereo track 0
      // plus a mono track 1 gives three outputs: (0,0), (0,1) and (1,0).
      List<ChannelConfig> configs = new ArrayList<>();
      for (AudioTrack track : list) {
        for (int i = 0; i < track.getChannelLayout().getChannels(); i++) {
          configs.add(ChannelConfig.ofMono(new ChannelRef(track.getIndex(), i)));
        }
      }
      return new AudioMapping(configs);
    } else if (mode == ChannelMappingMode.COMBINE_TO_STEREO) {
      List<ChannelRef> lst = new ArrayList<>();
      for (AudioTrack track : container.getAudioTracks()) {
        // Channels are collected across tracks in order until two are found. For example, two mono
        // tracks 0 and 1 give the stereo pair (0,0) and (1,0).
        for (int i = 0; i < track.getChannelLayout().getChannels() && lst.size() < 2; i++) {
          lst.add(new ChannelRef(track.getIndex(), i));
        }
        if (lst.size() > 1) {
          break;
        }
      }
      if (lst.size() == 2) {
        return new AudioMapping(ChannelConfig.ofStereo(lst.get(0), lst.get(1)));
      } else {
        log.warn("Not enough input channels to create a stereo track, falling back to mono");
        // With only one channel found, the output becomes a single mono config of that channel.
        return new AudioMapping(ChannelConfig.ofMono(lst.get(0)));
      }
    }
    throw new IllegalStateException("Default mapping for " + mode + " not implemented");
  }

  /**
   * Computes the (relative) start and duration of the input to process given a source file/item and preset.
   *
   * @param sourceItem Source file and clip properties
   * @param container Media container data for input
   * @param mediaItem Metadata object for input
   * @param preset Transcoding preset
   * @return A pair of a relative start offset and the duration.
   */
  static Pair<Timestamp2, Timestamp2> computeLimits(final SourceItem sourceItem,
      final MediaContainer container, final MediaItem mediaItem, TranscodingPreset preset) {
    // Without a recognised trim mode, the pair is zero and the container end.
    Timestamp2 start = Timestamp2.ofTicks(0);
    Timestamp2 end = container.getEnd();

    if (preset.trimMode().get() == ScaleMode.IN2OUT) {
      /* defined IN and OUT points of the media item take precedence */
      if (mediaItem != null && mediaItem.getInPoint() != null && mediaItem.getOutPoint() != null) {
        start = mediaItem.getInPoint();
        // The second element is a duration, out minus in, not an absolute end point.
        end = mediaItem.getOutPoint().minus(mediaItem.getInPoint());
        VideoTrack videoStream = container.getVideoTrack();
        Timestamp2 lastFrameTime =
            videoStream != null && container.getContainerFormat().getTypes().contains(MediaType.VIDEO)
                && videoStream.isInterlaced() ? videoStream.getFrameRate().getFrameDuration() : null;

        /* for interlaced video inputs, extend the duration by one frame */
        if (lastFrameTime != null)
          end = end.plus(lastFrameTime);
      }
    } else if (preset.trimMode().get() == ScaleMode.GIVEN_LIMITS) {
      /* otherwise apply the values from the SourceItem */
      Timestamp2 duration = null;
      Timestamp2 offset = sourceItem.getClipOffset();

      // A clip offset is used only when positive; zero or null keeps the start at zero.
      if (offset != null && offset.isAfter(Timestamp2.ZERO)) {
        start = offset;
      }

      duration = sourceItem.getClipDuration();
      if (duration != null && duration.isAfter(Timestamp2.ZERO)) {
        end = duration;
      } else {
        // Without a positive clip duration the rest of the container is used. For example, an end
        // of 60 s with an offset of 10 s gives (10 s, 50 s).
        end = container.getEnd().minus(start);
      }
    }

    return Pair.of(start, end);
  }


  /**
   * Decides whether and how the source has to be deinterlaced for the given preset.
   */
  static DeinterlaceDecision deinterlaceDecision(final VideoTrack source, TranscodingPreset preset) {
    // Two cases return no deinterlacing: a source whose isClosedGop is false, and a telecined
    // source, whose fields the telecine path handles. Any progressive output marks deinterlacing
    // as needed. Field-per-frame is chosen only when the output rate is higher and does not match.
    // For example, 25i to 50p gives FRAME_FOR_EACH_FIELD, while 25i to 25p gives
    // FRAME_FOR_EACH_FRAME.
    VideoTrack output = buildOutputSettings(source, preset);
    ScanType sourceScan = source.getScanType();
    ScanType outputScan = preset.scanTypeOption().get().resolve(sourceScan);
    FrameRate sourceRate = source.getFrameRate();
    FrameRate outputRate = output.getFrameRate();
    boolean needed = false;
    DeinterlaceMode mode = null;
    FrameConversionMode conversion = preset.frameConversionMode().get();
    TelecineDecision telecine = telecineDecision(source, preset);

    if (source.isClosedGop() == false)
      return new DeinterlaceDecision(needed, mode);
    if (telecine.telecined == true)
      return new DeinterlaceDecision(needed, mode);

    if (outputScan.equals(ScanType.PROGRESSIVE)) {
      needed = true;
      mode =
          outputRate.doubleValue() > sourceRate.doubleValue()
              && !ratesMatch(sourceRate, outputRate, conversion) ? DeinterlaceMode.FRAME_FOR_EACH_FIELD
              : DeinterlaceMode.FRAME_FOR_EACH_FRAME;
    } else {
      // For interlaced output, a change of scan type or a rate mismatch both need one frame per
      // field.
      if (!outputScan.equals(sourceScan)) {
        needed = true;
        mode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
      } else {
        if (!ratesMatch(sourceRate, outputRate, conversion)) {
          needed = true;
          mode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
        }
      }
    }

    return new DeinterlaceDecision(needed, mode);
  }

  /**
   * Progressive output never telecines or doubles. Telecine applies when the output is 50, 59.94
   * or 29.97 and the source matches 23.976. A 24 fps source qualifies too, since 24/23.976-1 is
   * about 0.1%. Otherwise frames are doubled when the scan type changes or the rates do not match.
   */
  static TelecineDecision telecineDecision(final VideoTrack source, TranscodingPreset preset) {
    VideoTrack output = buildOutputSettings(source, preset);
    boolean doubled = false;
    boolean telecined = false;
    String pattern = null;
    ScanType sourceScan = source.getScanType();
    ScanType outputScan = preset.scanTypeOption().get().resolve(sourceScan);
    FrameRate sourceRate = source.getFrameRate();
    FrameRate outputRate = output.getFrameRate();
    VideoEncoder encoder = preset.videoEncoder().get();
    FrameConversionMode conversion = preset.frameConversionMode().get();

    if (outputScan.equals(ScanType.PROGRESSIVE)) // output is progressive
      return new TelecineDecision(doubled, telecined, pattern);

    checkState(encoder.isEnabled(),
        "Interlaced output requested for an encoder that does not support it");

    // 2:3 pattern for 23.976 sources on interlaced output
    if (Sets.newHashSet(FrameRate.FPS_50, FrameRate.FPS_59_94, FrameRate.FPS_29_97)
        .contains(outputRate) && ratesMatch(sourceRate, FrameRate.FILM_FPS_23_976, conversion)) {
      telecined = true;
      pattern = "23";
    } else {
      if (!outputScan.equals(sourceScan)) {
        doubled = true;
      } else {
        if (!ratesMatch(sourceRate, outputRate, conversion)) {
          doubled = true;
        }
      }
    }
    return new TelecineDecision(doubled, telecined, pattern);
  }

  static IntRational outputFrameRate(final VideoTrack source, TranscodingPreset preset) {
    // IntRational 1/1 is returned both when no scaling is needed and when there is nothing to plan.
    final IntRational invalid = IntRational.of(1, 1);
    // A 1/1 result therefore cannot be told apart from a real ratio of 1/1.
    if (source == null || preset.skipped().get())
      return invalid;
    FrameRateDecision decision = frameRateDecision(source, preset);
    if (decision.outputRate != null) {
      return decision.outputRate;
    }
    return invalid;
  }

  static FrameRateDecision frameRateDecision(final VideoTrack source, TranscodingPreset preset) {
    // Calls buildOutputSettings three times through the two decisions and its own call, so the
    // source and preset must meet that method's preconditions.
    final DeinterlaceDecision deinterlace = deinterlaceDecision(source, preset);
    final TelecineDecision telecine = telecineDecision(source, preset);
    final VideoTrack output = buildOutputSettings(source, preset);
    final FrameRate sourceRate = source.getFrameRate();
    final FrameRate outputRate = output.getFrameRate();
    // The source rate is scaled by the deinterlace multiplier, e.g. 25i with one frame per field
    // becomes 50.
    final FrameRate scaledSourceRate =
        FrameRate.of2(sourceRate.getNumerator() * deinterlace.getFrameMultiplier(),
            sourceRate.getDenominator());
    FrameRate intermediateRate = null;

    // Half the scaled source rate, e.g. 50 becomes 25, used for the halving match below.
    final FrameRate halfScaledSourceRate =
        FrameRate.fromRational(scaledSourceRate.multiply(IntRational.of(1, 2)));
    FrameRate halfIntermediate = null;
    FrameRate doubleIntermediate = null;
    IntRational remainderRate = null;
    IntRational outputScale = null;
    FrameConversionMode rateMode = null;
    FrameConversionMode conversion = preset.frameConversionMode().get();

    if (telecine.telecined == true) {
      checkState(output.getScanType() != ScanType.PROGRESSIVE,
          "Telecinine signaled for progressive output");
      if (!telecine.pattern.equals("23")) {
        throw new IllegalStateException("Unhandled telecine case");
      }
      // A 2:3 telecine works from 23.976 for 29.97 output (59.94 as field rate) and from 24 for
      // every other output rate.
      intermediateRate =
          outputRate.equals(FrameRate.FPS_29_97) || outputRate.equals(FrameRate.FPS_59_94)
              ? FrameRate.FILM_FPS_23_976 : FrameRate.FPS_24;
    } else {
      // Without telecine, the intermediate rate is the output rate, doubled when the telecine
      // decision asks for doubling.
      intermediateRate =
          FrameRate.of2(outputRate.getNumerator() * telecine.getFrameMultiplier(),
              outputRate.getDenominator());
    }
    halfIntermediate = FrameRate.fromRational(intermediateRate.multiply(IntRational.of(1, 2)));
    doubleIntermediate = FrameRate.fromRational(intermediateRate.multiply(IntRational.of(2, 1)));
    // Its numerator and denominator gate the half and double candidates in the chain below.
    remainderRate = intermediateRate.multiply(scaledSourceRate).reduce();

    if (!scaledSourceRate.equals(intermediateRate)) {
      // Stream copy and CONFORM always scale playback speed to the intermediate rate, however far
      // apart the rates are.
      if (preset.streamCopy().get() == true
          || conversion.equals(FrameConversionMode.CONFORM)) {
        outputScale = intermediateRate.multiply(scaledSourceRate);
      } else if (relativeRateDifference(scaledSourceRate, intermediateRate) < FRAME_RATE_TOLERANCE) {
        outputScale = intermediateRate.multiply(scaledSourceRate);
      } else if (remainderRate.getDenominator() != 1
          && relativeRateDifference(scaledSourceRate, halfIntermediate) < FRAME_RATE_TOLERANCE) {
        outputScale = halfIntermediate.multiply(scaledSourceRate);
      } else if (remainderRate.getNumerator() != 1
          && relativeRateDifference(halfScaledSourceRate, intermediateRate) < FRAME_RATE_TOLERANCE) {
        outputScale = doubleIntermediate.multiply(scaledSourceRate);
      }
      // if rates match within the effective tolerance rate, scale playback speed accordingly.
      // Otherwise, use frame conversion option to potentially change the frame rate (and ignore
      // playback speed change)
      else if (relativeRateDifference(scaledSourceRate, intermediateRate) < LOOSE_RATE_TOLERANCE
          && conversion.equals(FrameConversionMode.AUTOMATIC)) {
        outputScale = intermediateRate.multiply(scaledSourceRate);
      } else if (remainderRate.getDenominator() != 1
          && relativeRateDifference(scaledSourceRate, halfIntermediate) < LOOSE_RATE_TOLERANCE
          && conversion.equals(FrameConversionMode.AUTOMATIC)) {
        outputScale = halfIntermediate.multiply(scaledSourceRate);
      } else if (remainderRate.getNumerator() != 1
          && relativeRateDifference(halfScaledSourceRate, intermediateRate) < LOOSE_RATE_TOLERANCE
          && conversion.equals(FrameConversionMode.AUTOMATIC)) {
        outputScale = doubleIntermediate.multiply(scaledSourceRate);
      }
    }

    // Without a scale, the scaled source rate is taken as the output rate unchanged.
    FrameRate scaledOutputRate =
        outputScale != null ? FrameRate.fromRational(RationalBuilder.of(scaledSourceRate)
            .divide(RationalBuilder.of(outputScale)).reduce().build()) : scaledSourceRate;

    FrameRate conversionRate = null;
    // A remaining difference means a frame rate conversion to the intermediate rate is still
    // needed.
    if (!scaledOutputRate.equals(intermediateRate)) {
      conversionRate = intermediateRate;
      IntRational remainder = intermediateRate.multiply(scaledOutputRate).reduce();
      // A whole-number remainder picks drop/duplicate under AUTOMATIC or DROP_DUPLICATE_FRAMES,
      // and blending otherwise. A remainder with numerator 1 always picks drop/duplicate. Any
      // other remainder picks blending under AUTOMATIC or BLEND, and drop/duplicate otherwise.
      if (remainder.getDenominator() == 1) {
        rateMode =
            Sets.newHashSet(FrameConversionMode.AUTOMATIC, FrameConversionMode.DROP_DUPLICATE_FRAMES)
                .contains(conversion) ? FrameConversionMode.DROP_DUPLICATE_FRAMES
                : FrameConversionMode.BLEND;
      } else {
        if (remainder.getNumerator() == 1) {
          rateMode = FrameConversionMode.DROP_DUPLICATE_FRAMES;
        } else {
          rateMode =
              Sets.newHashSet(FrameConversionMode.AUTOMATIC, FrameConversionMode.BLEND).contains(
                  conversion) ? FrameConversionMode.BLEND
                  : FrameConversionMode.DROP_DUPLICATE_FRAMES;
        }
      }
    }

    // The scale is null when playback speed is unchanged; the conversion rate and mode are null
    // when no conversion is needed.
    return new FrameRateDecision(outputScale, conversionRate, rateMode);
  }

  /**
   * Size, pixel format, colour matrix and colour range are compared between the cropped source and
   * the planned output. A pixel aspect correction is decided separately, on aspect alone.
   */
  static ScalingDecision scalingDecision(final VideoTrack source, TranscodingPreset preset) {
    boolean scaleNeeded = false;
    Resolution targetSize = null;
    PixelFormat pixelFormat = null;
    AspectRatio pixelAspect = null;
    ColorMatrix colorMatrix = null;
    ColorRange3 colorRange = null;
    boolean interlacedAware = false;
    final VideoTrack output = buildOutputSettings(source, preset);
    final PixelFormat outPixelFormat = output.getPixelFormat();
    final ColorMatrix outColorMatrix = output.getColorMatrix();
    final ColorRange3 outColorRange = output.getColorRange();
    Resolution inSize = source.getResolution();
    CropSettings crop = preset.crop().get();

    if (crop != null) {
      inSize = Resolution.of(crop.getWidth(), crop.getHeight());
    }
    Resolution outSize = output.getResolution();

    // Pixel formats are compared by reference, while colour matrix and range use Objects.equals,
    // so two nulls count as equal.
    if (source.getPixelFormat() != outPixelFormat
        || inSize.equals(outSize) == false
        || Objects.equals(source.getColorMatrix(), outColorMatrix) == false
        || Objects.equals(source.getColorRange(), outColorRange) == false) {
      scaleNeeded = true;
      pixelFormat = outPixelFormat != null ? outPixelFormat : pixelFormat;
      colorMatrix = outColorMatrix != null ? outColorMatrix : colorMatrix;
      colorRange = outColorRange != null ? outColorRange : colorRange;
      targetSize = outSize != null ? outSize : targetSize;

      // Scaling is interlaced-aware only when the source is not progressive and the output keeps
      // the same scan type.
      if (source.getScanType() != ScanType.PROGRESSIVE
          && source.getScanType() == output.getScanType()) {
        interlacedAware = true;
      }
      log.debug("Determined required scaling {} {} {} {}, interlaced-aware = {}", targetSize,
          pixelFormat, colorMatrix, colorRange, interlacedAware);
    }

    final AspectRatio outAspect = output.getPixelAspectRatio();
    // PHYSICAL never gets a correction. Other options get one when the output pixel aspect differs
    // from the ratio formed from the output size.
    if (AspectRatioOption.PHYSICAL != preset.aspectRatioOption().get()
        && !outAspect.equals(AspectRatio.fromResolution(outSize))) {
      pixelAspect = AspectRatios.computeRatio(outSize, outAspect);
      log.debug("Determined required pixel aspect ratio correction to {}", pixelAspect);
    }

    // The output colour matrix and range are passed here directly, so they are set even when no
    // scaling is needed.
    return new ScalingDecision(scaleNeeded, targetSize, pixelFormat, pixelAspect, outColorMatrix,
        outColorRange, interlacedAware);
  }

  private static double relativeRateDifference(FrameRate outputRate, FrameRate inputRate) {
    double out = outputRate.doubleValue();
    double in = inputRate.doubleValue();
    // Larger over smaller minus one, so the order of arguments does not matter. For example, 30
    // and 25 give 0.2.
    return Math.abs(out > in ? out / in : in / out) - 1.0d;
  }

  private static boolean ratesMatch(FrameRate outputRate, FrameRate inputRate,
      FrameConversionMode mode) {
    double difference = relativeRateDifference(outputRate, inputRate);
    // For example, 25 and 24 match only under AUTOMATIC; 25 and 25.04 match in every mode.
    return difference < FRAME_RATE_TOLERANCE
        || (difference < LOOSE_RATE_TOLERANCE && mode == FrameConversionMode.AUTOMATIC);
  }

  /**
   * Adjusts the frame rate for the output container. For MXF containers the rate is converted to
   * a field rate.
   *
   * @param rate Projected frame rate to use for output
   * @param container Desired output container type
   * @return The given rate as field rate if the container is an MXF type, unmodified otherwise;
   *         null if rate is null
   */
  static FrameRate adjustRateForSource(FrameRate rate, Descriptor container) {
    // The container is matched against the two MXF descriptors by equals; every other container
    // returns the rate as given.
    if (Sets.newHashSet(ContainerFormats.MXF, ContainerFormats.MXF_D10).contains(container) == false) {
      return rate;
    }
    return rate == null ? null : rate.toFieldRate();
  }

  static TimeBase effectiveFrameRate(FrameRate rate, ScanType scanType) {
    TimeBase clock = TimeBase.of(rate);
    double frameRateAsDouble = rate.doubleValue();
    double fieldRateCorrection = scanType == ScanType.PROGRESSIVE ? 1.0d : 0.5d;
    // The clock's denominator is doubled when its value exceeds the frame rate for progressive
    // scan, or half the rate for interlaced scan.
    return clock.doubleValue() > frameRateAsDouble * fieldRateCorrection ? TimeBase.of(
        clock.getNumerator(), clock.getDenominator() * 2L) : clock;
  }

  /**
   * Returns the limits to use for determining the frame rate.
   *
   * @param sourceItem Source item to process
   * @param preset Transcoding preset
   * @return Length of the interval to use for determining the frame rate
   */
  static Timestamp2 frameRateLimits(final SourceItem sourceItem, TranscodingPreset preset) {
    RegularFile file = sourceItem.getItem();
    // Both views are obtained by adapting the same file.
    Timestamp2 end = file.adaptTo(MediaContainer.class).getEnd();
    MediaItem mediaItem = file.adaptTo(MediaItem.class);

    if (preset.trimMode().get() == ScaleMode.IN2OUT) {
      // For IN2OUT the result comes from the media item's applyStart, given the container end.
      return mediaItem.applyStart(end);
    }

    if (preset.trimMode().get() == ScaleMode.GIVEN_LIMITS) {
      if (sourceItem.getClipDuration() != null
          && sourceItem.getClipDuration().isAfter(Timestamp2.ZERO)) {
        // A positive clip duration is capped at what remains after the offset. For example, an end
        // of 60 s, an offset of 50 s and a duration of 20 s give 10 s.
        return Timestamp2.min(sourceItem.getClipDuration(),
            end.minus(sourceItem.getClipOffset()));
      } else
        return end.minus(sourceItem.getClipOffset());
    }

    return end;
  }

  static int codecProfileIndex(AudioTrack track, TranscodingPreset preset) {
    checkNotNull(preset);
    checkNotNull(track);

    // The index is the preset's sample-rate option resolved against the track's channel count.
    return preset.sampleRateOption().get().resolve(track.getChannels());
  }

  private static boolean sameFrameRate(FrameRate rate1, FrameRate rate2) {
    // tolerant implementation: compare rates in field notation
    return rate1.multiply(rate2.toFieldRate().toRational()).reduce().getDenominator() == 1;
  }

  /**
   * Determines the frame rate conversion modes that should be allowed.
   *
   * @param analysis Cadence analysis result
   * @param preset Transcoding preset
   * @return All frame rate conversion modes that should be allowed
   */
  public static List<FrameConversionMode> allowedRateModes(final InputAnalysis analysis,
      TranscodingPreset preset) {
    // AUTOMATIC is always first, and without a detected source rate it is the only mode. BLEND is
    // added only when the projected output rate differs from the detected rate in field notation.
    // DROP_DUPLICATE_FRAMES and CONFORM follow whenever a rate was detected.
    List<FrameConversionMode> modes = new ArrayList<>();

    modes.add(FrameConversionMode.AUTOMATIC);
    FrameRate detected = analysis.getSourceFrameRate();
    if (detected != null) {
      FrameRate projected =
          OutputPlanner.adjustRateForSource(preset.frameRateOption().apply(detected), preset
              .containerDescriptor().get());
      if (!sameFrameRate(detected, projected)) {
        modes.add(FrameConversionMode.BLEND);
      }
      modes.add(FrameConversionMode.DROP_DUPLICATE_FRAMES);
      modes.add(FrameConversionMode.CONFORM);
    }
    return modes;
  }

  static H264Level findLevel(final VideoTrack source, TranscodingPreset preset) {
    // Requires an H.264 encoder; the level is checked against the full planned output track.
    checkArgument(preset.videoEncoder().get().getCodec().equals(Codec.H264),
        "Level only applicable for H.264");

    VideoTrack video = buildOutputSettings(source, preset);
    // Levels are tried in enum declaration order and the first that supports the output wins; if
    // none supports it, the method throws.
    for (H264Level level : H264Level.values()) {
      if (level.supports(video))
        return level;
    }
    throw new IllegalStateException("Could not find level supporting output " + video);
  }

}
