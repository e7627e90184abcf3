/*
 * Builds the version 2.0 REST metadata resources from a parsed MediaFile or a single Channel2,
 * tagging each one with SCHEMA_VERSION. For a file, each video track goes through toVideoStreamV2
 * and each getPictures entry through toAudioStreamV2, and the two share helpers for timing,
 * resolution, colour and frame rate. Profile names come from resolveCodec, and toColor reuses that
 * profile to infer a pixel format for ProRes tracks that report none. The container format, main
 * video track, codec ids and time bases are dereferenced without null checks, so they must be
 * present.
 */
package de.lanteno.me.metadata2;

import de.lanteno.base.Pair;
import de.lanteno.me.resource.AVMetaDataV2;
import de.lanteno.me.resource.AspectRatio;
import de.lanteno.me.resource.AudioChannelLayout;
import de.lanteno.me.resource.AudioStreamMetaDataV2;
import de.lanteno.me.resource.ChromaSampling;
import de.lanteno.me.resource.Codec;
import de.lanteno.me.resource.CodecFamily;
import de.lanteno.me.resource.Color;
import de.lanteno.me.resource.ColorBitDepth;
import de.lanteno.me.resource.ColorModel;
import de.lanteno.me.resource.Dimensions;
import de.lanteno.me.resource.Duration;
import de.lanteno.me.resource.FrameRate;
import de.lanteno.me.resource.PictureMetaDataV2;
import de.lanteno.me.resource.Resolution;
import de.lanteno.me.resource.StartTime;
import de.lanteno.me.resource.TimeBase;
import de.lanteno.me.resource.TimeCodeV2;
import de.lanteno.me.resource.VideoStreamMetaDataV2;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.format.MediaFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps media metadata v2 to REST API equivalents.
 */
public class MetaDataV2Mapper {

    /**
     * This value is written into every AVMetaDataV2 and PictureMetaDataV2 this mapper builds.
     */
    public static final String SCHEMA_VERSION = "2.0";

    /**
     * The channel, its main video track and its container format must be non-null. EXIF and TIFF
     * data are read from the video track, not from the channel. toColor gets no codec, so pictures
     * never get an inferred ProRes pixel format.
     */
    public PictureMetaDataV2 toPictureMetaDataV2(final Channel2 channel, final Long sizeBytes) {
        final VideoTrack vt = channel.getMainVideoTrack();
        final ExifData exif = vt.getExtension(ExifData.class);
        final TiffData tiff = vt.getExtension(TiffData.class);
        final ContainerFormat containerFormat = channel.getContainerFormat();
        final Resolution resolution = toResolution(vt);

        return new PictureMetaDataV2(SCHEMA_VERSION,
                                     containerFormat.getName(),
                                     sizeBytes,
                                     resolution,
                                     vt.getRotationAngle(),
                                     toColor(vt, null),
                                     exif,
                                     tiff,
                                     null
        );
    }

    public AVMetaDataV2 toAvMetaDataV2(final MediaFile meta, final Long sizeBytes, final Map<String, Object> fullMetadata) {
        final ContainerFormat containerFormat = meta.getContainerFormat();
        // Each video track is resolved against the file's container format, which decides whether
        // FourCC-based profile matching is tried.
        final List<VideoStreamMetaDataV2> streams = meta.getVideoTracks().stream()
                                                        .map(vt -> toVideoStreamV2(containerFormat, vt))
                                                        .toList();
        final List<AudioStreamMetaDataV2> audioStreams = meta.getPictures().stream().map(this::toAudioStreamV2).toList();

        // The metadata maps merge as in v1: fullMetadata values override the file's own values,
        // every value is normalised, and the result is null only when both maps are null. The
        // acquisition timestamp is UTC, or null when it is not positive.
        return new AVMetaDataV2(SCHEMA_VERSION,
                                containerFormat.getName(),
                                sizeBytes,
                                meta.getBitRate(),
                                toDuration(meta.getDuration()),
                                toStartTime(meta.getStartTime()),
                                toTimeCodeV2(meta.getTimecode()),
                                MetaUtils.toZonedDateTime(meta.getAcquisitionTimestamp()),
                                streams,
                                audioStreams,
                                null,
                                MetaUtils.mergeMaps(meta.getMetadata(), fullMetadata),
                                null
        );
    }

    private TimeCodeV2 toTimeCodeV2(final Timecode tc) {
        if (tc != null) {
            // The drop-frame flag both fills its field and selects the formatting passed to
            // tc.format, so the text always agrees with the flag.
            final boolean dropFrame = Arrays.asList(tc.getFlags()).contains(Timecode.TimecodeFlag.TC_DROP_FRAME);
            return new TimeCodeV2(tc.getFrameCount(), toFrameRate(tc.getFrameRate()), dropFrame, tc.format(dropFrame));
        }

        return null;
    }

    private VideoStreamMetaDataV2 toVideoStreamV2(final ContainerFormat containerFormat, final VideoTrack vt) {
        // first is the profile label. second is true only when the label came from the
        // XdcamPreset.find fallback. Both go into the Codec.
        final Pair<String, Boolean> codecProfile = resolveCodec(containerFormat, vt);
        final Codec codec = new Codec(vt.getCodecId().getName(),
                                      vt.getFourCC(),
                                      codecProfile.first,
                                      codecProfile.second,
                                      getCodecTag(vt),
                                      toCodecFamily(vt.getCodecId()));

        // The Codec is built before the colour because toColor reads its name and profile to infer
        // a missing pixel format.
        return new VideoStreamMetaDataV2(vt.getIndex(),
                                         codec,
                                         new TimeBase(vt.getTimeBase().getNumerator(), vt.getTimeBase()
                                                                                           .getDenominator()),
                                         toStartTime(vt.getStartPts()),
                                         toDuration(vt.getDurationPts()),
                                         vt.getBitRate(),
                                         toFrameRate(vt.getFrameRate()),
                                         toResolution(vt),
                                         vt.getRotationAngle(),
                                         toColor(vt, codec),
                                         vt.getScanType());
    }

    /**
     * The image format and stream info must be non-null; a track without a channel layout has no
     * layout. Only a standard layout (ChannelLayout2) keeps its display name; any other layout is
     * labelled "Custom", with its tracks still listed.
     */
    private AudioStreamMetaDataV2 toAudioStreamV2(final Picture p) {
        // Audio codecs never carry a profile or tag. A lossless audio codec gets the PCM family
        // and any other gets none.
        final Codec codec = new Codec(p.getAudioCodec().getName(),
                                      p.getFourCC(),
                                      null,
                                      false,
                                      null,
                                      toCodecFamily(p.getAudioCodec()));

        return new AudioStreamMetaDataV2(p.getIndex(),
                                         codec,
                                         new TimeBase(p.getTimeBase().getNumerator(), p.getTimeBase()
                                                                                         .getDenominator()),
                                         toStartTime(p.getStartPts()),
                                         toDuration(p.getDurationPts()),
                                         p.getBitRate(),
                                         p.getSampleRate(),
                                         p.getChannelLayout() == null ? null
                                                 : new AudioChannelLayout(p.getChannelLayout() instanceof ChannelLayout2
                                                                        ? p.getChannelLayout().getLabel()
                                                                        : "Custom", p.getChannelLayout().getTracks()),
                                         p.getLanguage());
    }

    /**
     * A null, max-time or invalid time maps to null, so sentinel times never reach the API as
     * numbers.
     */
    private Duration toDuration(final RationalTime rt) {
        return rt == null || rt.isMaxTime() || rt.isInvalid() ? null : new Duration(rt.toSeconds());
    }

    /**
     * The start time keeps both the raw tick count and its value in seconds.
     */
    private StartTime toStartTime(final RationalTime rt) {
        return rt == null || rt.isMaxTime() || rt.isInvalid() ? null : new StartTime(rt.ticks, rt.toSeconds());
    }

    private CodecFamily toCodecFamily(final Codec2 codec) {
        // Only a lossless AudioCodec is classed as PCM. Video codecs and lossy audio codecs get no
        // family.
        if (codec != null && codec instanceof AudioCodec && ((AudioCodec) codec).isLossless()) {
            return CodecFamily.PCM;
        }
        return null;
    }

    /**
     * The codec tag is the Labeled extension's description, or null when the track has none.
     */
    private String getCodecTag(final VideoTrack vt) {
        final Labeled labeled = vt.getExtension(Labeled.class);
        return labeled != null
                ? labeled.getDescription()
                : null;
    }

    /**
     * Tries sources in this order. First, a Named2 label. Next, for MOV, MP4 or M4V with a FourCC,
     * an XDCAM preset whose MediaFormat code equals the FourCC text, and then, for ProRes, a
     * profile looked up from the FourCC. Finally, XdcamPreset.find on the track. Only the last
     * source sets the flag to true. No match gives (null, false).
     */
    Pair<String, Boolean> resolveCodec(final ContainerFormat containerFormat, final VideoTrack vt) {
        if (vt.getExtension(Named2.class) != null) {
            return Pair.of(vt.getExtension(Named2.class).getLabel(), false);
        }

        if (ContainerFormat.MOV == containerFormat || ContainerFormat.MP4 == containerFormat || ContainerFormat.M4V == containerFormat) {
            final FourCC codedParams = vt.getFourCC();
            if (codedParams != null) {
                // Match the FourCC against the known XDCAM presets
                final XdcamPreset preset = Arrays.stream(XdcamPreset.values()).filter(p -> {
                    // A preset with no MediaFormat is skipped. findFirst takes the earliest match
                    // in the order of XdcamPreset.values().
                    MediaFormat mf = MediaFormat.fromCodecId(p);
                    return mf != null && mf.getCode().equals(codedParams.toString());
                }).findFirst().orElse(null);
                if (preset != null) {
                    return Pair.of(preset.describe(), false);
                } else if (Codec2.PRORES.equals(vt.getCodecId())) {
                    // If fromFourCC finds no profile, the track falls through to the
                    // XdcamPreset.find fallback below.
                    final ProResProfile proResProfile = ProResProfile.fromFourCC(codedParams.toString());
                    if (proResProfile != null) {
                        return Pair.of(proResProfile.getLabel(), false);
                    }
                }
            }
        }

        // Reached when nothing above matched, including for other containers or a missing FourCC.
        final XdcamPreset preset = XdcamPreset.find(vt);
        if (preset != null) {
            return Pair.of(preset.describe(), true);
        }

        return Pair.of(null, false);
    }

    private Color toColor(final VideoTrack vt, final Codec codec) {
        PixelFormat pixelFormat = vt.getPixelFormat();
        // Inference runs only when the track reports no pixel format and a codec is given. The
        // ProRes 422, 422 HQ, 422 LT and Proxy profiles are taken as YUV422P10LE, and 4444 and
        // 4444 XQ as YUV444P12LE. Any other profile leaves the pixel format null.
        if (pixelFormat == null && codec != null) {
            final String profile = codec.profile();
            if (Codec2.PRORES.getName().equals(codec.name()) && profile != null) {
                if (ProResProfile.PRORES_422.getLabel().equals(profile)
                        || ProResProfile.PRORES_422_HQ.getLabel().equals(profile)
                        || ProResProfile.PRORES_422_LT.getLabel().equals(profile)
                        || ProResProfile.PRORES_422_PROXY.getLabel().equals(profile)) {
                    pixelFormat = PixelFormat.YUV422P10LE;
                } else if (ProResProfile.PRORES_4444.getLabel().equals(profile)
                        || ProResProfile.PRORES_4444_XQ.getLabel().equals(profile)) {
                    pixelFormat = PixelFormat.YUV444P12LE;
                }
            }
        }
        // Without a pixel format, the colour model, chroma sampling and bit depth are all null,
        // while the colour-space, primaries, transfer and range fields still come from the track.
        return new Color(pixelFormat != null ? ColorModel.of(pixelFormat) : null,
                         pixelFormat,
                         pixelFormat != null ? ChromaSampling.of(pixelFormat) : null,
                         pixelFormat != null ? ColorBitDepth.of(pixelFormat) : null,
                         vt.getColorSpaceInfo(),
                         vt.getColorPrimaries(),
                         vt.getColorTransfer(),
                         vt.getColorRange());
    }

    private Resolution toResolution(final VideoTrack vt) {
        // The storage dimensions pair width and height with the storage aspect ratio, and the
        // display dimensions use the display aspect ratio. Both ratios must be non-null because
        // toAspectRatio dereferences them.
        return new Resolution(new Dimensions(vt.getWidth(), vt.getHeight(), toAspectRatio(vt.getStorageAspectRatio())),
                              new Dimensions(vt.getDisplayWidth(), vt.getDisplayHeight(), toAspectRatio(vt.getDisplayAspectRatio())));
    }

    private AspectRatio toAspectRatio(final de.lanteno.media.av.AspectRatio ar) {
        return new AspectRatio(ar.getNumerator(), ar.getDenominator());
    }

    private FrameRate toFrameRate(final de.lanteno.media.av.FrameRate fr) {
        if (fr == null) {
            return null;
        }

        String quantity = null;
        // A whole rate prints as an integer, so 25/1 gives "25". The listed NTSC and film
        // constants print as "23.976" or "29.97". Any other fraction gets two decimals in
        // Locale.ROOT, so the separator is always a dot; for example, 60000/1001 gives "59.94".
        if (fr.getDenominator() == 1) {
            quantity = String.valueOf(fr.getNumerator());
        } else {
            if (fr.equals(de.lanteno.media.av.FrameRate.NTSC_FILM_FPS_24) || fr.equals(de.lanteno.media.av.FrameRate.FILM_FPS_23_976)) {
                quantity = "23.976";
            } else if (fr.equals(de.lanteno.media.av.FrameRate.NTSC_FPS_29_97) || fr.equals(de.lanteno.media.av.FrameRate.FPS_29_97)) {
                quantity = "29.97";
            } else {
                quantity = String.format(Locale.ROOT, "%.2f", fr.doubleValue());
            }
        }

        return new FrameRate(quantity, fr.getNumerator(), fr.getDenominator());
    }
}
