/*
 * Converts a parsed MediaFile or a Channel2 into the first version of the REST metadata resources.
 * For a file it builds one VideoStreamMetaData per video track and one AudioStreamMetaData per
 * entry of getPictures. It also turns rational times into LongRational values and the timecode
 * into TimeCode. The file's own metadata map is merged with the caller's fullMetadata, and the
 * caller's values win. Optional parts are null-checked, so a missing extension, FourCC or codec
 * becomes a null field.
 */
package de.lanteno.me.metadata2;

import de.lanteno.math.LongRational;
import de.lanteno.me.resource.AVMetaData;
import de.lanteno.me.resource.AudioStreamMetaData;
import de.lanteno.me.resource.PictureMetaData;
import de.lanteno.me.resource.TimeCode;
import de.lanteno.me.resource.VideoStreamMetaData;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Maps media metadata v1 to REST API equivalents.
 */
public class MetaDataMapper {

    public AVMetaData toAvMetaData(final MediaFile meta, final Map<String, Object> fullMetadata) {
        // The stream name comes from a Named2 extension and the description from a Labeled
        // extension; without them both stay null. Start and duration ticks become LongRational
        // values through toRational.
        final List<VideoStreamMetaData> videoStreams = meta.getVideoTracks().stream().map(vt -> {
            final Labeled fcc = vt.getExtension(Labeled.class);
            return new VideoStreamMetaData(
                    vt.getExtension(Named2.class) != null ? vt.getExtension(Named2.class).getLabel() : null,
                    fcc != null ? fcc.getDescription() : null,
                    vt.getFrameRate(),
                    vt.getPixelAspectRatio(),
                    vt.getDisplayAspectRatio(),
                    vt.getWidth(),
                    vt.getHeight(),
                    vt.getRotationAngle(),
                    vt.getPixelFormat(),
                    vt.getScanType(),
                    vt.getColorSpaceInfo(),
                    vt.getColorRange(),
                    vt.getColorPrimaries(),
                    vt.getColorTransfer(),
                    vt.getIndex(),
                    vt.getFourCC() != null ? vt.getFourCC().toString() : null,
                    vt.getTimeBase(),
                    toRational(vt.getStartPts()),
                    toRational(vt.getDurationPts()),
                    vt.getBitRate(),
                    vt.getCodecId() != null ? vt.getCodecId().getName() : null
            );
        }).collect(Collectors.toList());

        // Each entry of getPictures becomes an AudioStreamMetaData. A missing channel layout,
        // FourCC or audio codec leaves that field null.
        final List<AudioStreamMetaData> audioStreams = meta.getPictures().stream().map(p -> {
            return new AudioStreamMetaData(
                    p.getSampleRate(),
                    p.getChannelLayout() != null ? p.getChannelLayout().getLabel() : null,
                    p.getIndex(),
                    p.getFourCC() != null ? p.getFourCC().toString() : null,
                    p.getTimeBase(),
                    toRational(p.getStartPts()),
                    toRational(p.getDurationPts()),
                    p.getBitRate(),
                    p.getAudioCodec() != null ? p.getAudioCodec().getName() : null
            );
        }).collect(Collectors.toList());

        // The acquisition timestamp becomes a UTC ZonedDateTime, or null when it is not positive.
        // mergeMaps returns null only when both maps are null.
        return new AVMetaData(
                meta.getBitRate(),
                toRational(meta.getDuration()),
                toRational(meta.getStartTime()),
                toTimeCode(meta.getTimecode()),
                MetaUtils.toZonedDateTime(meta.getAcquisitionTimestamp()),
                videoStreams,
                audioStreams,
                null,
                MetaUtils.mergeMaps(meta.getMetadata(), fullMetadata),
                null,
                meta.getContainerFormat() != null ? meta.getContainerFormat().getName() : null
        );
    }

    /**
     * A channel without a main video track is accepted here: every field taken from the track
     * becomes null. EXIF and TIFF data are read from the channel itself.
     */
    public PictureMetaData toPictureMetaData(final Channel2 channel) {
        final VideoTrack vt = channel.getMainVideoTrack();
        final ExifData exif = channel.getExtension(ExifData.class);
        final TiffData tiff = channel.getExtension(TiffData.class);
        final ContainerFormat containerFormat = channel.getContainerFormat();

        return new PictureMetaData(
                vt != null ? vt.getPixelAspectRatio() : null,
                vt != null ? new Dimension2(vt.getWidth(), vt.getHeight()).toString() : null,
                vt != null ? vt.getRotationAngle() : null,
                vt != null ? vt.getPixelFormat() : null,
                exif,
                tiff,
                null,
                containerFormat != null ? containerFormat.getName() : null
        );
    }

    private LongRational toRational(final RationalTime rt) {
        if (rt == null) {
            return null;
        }
        // The tick count is multiplied by the timebase. For example, 48000 ticks with timebase
        // 1/48000 give 1.
        return LongRational.of(rt.ticks, 1).multiply(rt.timebase);
    }

    private TimeCode toTimeCode(final Timecode tc) {
        if (tc == null) {
            return null;
        }

        // Drop-frame is true only when the flags contain TC_DROP_FRAME. The text form is the
        // timecode's own toString.
        return new TimeCode(
                tc.getFrameCount(),
                tc.getFrameRate(),
                Arrays.asList(tc.getFlags()).contains(Timecode.TimecodeFlag.TC_DROP_FRAME),
                tc.toString()
        );
    }
}
