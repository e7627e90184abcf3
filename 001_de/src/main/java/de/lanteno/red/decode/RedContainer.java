/*
 * Builds the container description of a clip file from the clip's metadata: frame rate, duration,
 * overall bit rate, acquisition time, camera names and start timecode. It then lists the streams,
 * video at index 0 and a 32-bit PCM audio stream at index 1 when the clip has audio blocks. The
 * video stream carries the Clip as an extension, so decoders further down the pipeline can reach
 * it. Each stream's URI is the file URI with a track fragment.
 */
package de.lanteno.red.decode;

import com.google.common.base.Throwables;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AVContainerImpl;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.red.AudioBlockInfo;
import de.lanteno.red.Clip;
import de.lanteno.logging.LogFormatter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RedContainer extends AVContainerImpl {
    private static Logger LOG = LoggerFactory.getLogger(RedContainer.class);
    /**
     * Read for the overall bit rate and for the track URIs.
     */
    private final File file;

    RedContainer(File file, Clip clip) {
        this.file = file;
        this.format = ContainerFormat.R3D;
        FrameRate frameRate = FrameRate.of2(
                clip.metadataItemAsInt("framerate_numerator"),
                clip.metadataItemAsInt("framerate_denominator"));
        // Duration in milliseconds; 240 frames at 24 fps give 10000 ms. The bit rate below then
        // works out, for a 100000000-byte file over 10000000 µs, to 80000000 bit/s.
        this.duration = TimeValue.ofRate(
                clip.videoFrameCount(),
                frameRate)
                .convertTo(TimeBase.MILLISECONDS);
        // Divides file bits, scaled to bits per second, by the duration in microseconds; a clip
        // with zero frames makes this long division throw ArithmeticException.
        this.bitRate = (file.length() * 8 * 1000000L) / this.duration.convertTo(TimeBase.MICROSECONDS).ticks;
        this.startTime = TimeValue.ZERO;
        // -1 marks an unknown acquisition time and stays in place unless both GMT fields are
        // present.
        this.acquisitionTimestamp = -1;
        String gmtDate = clip.metadataItemAsString("gmt_date");
        String gmtTime = clip.metadataItemAsString("gmt_time");
        if (null != gmtDate
                && null != gmtTime) {
            // Date and time are joined with a space, read as UTC, and turned into epoch
            // milliseconds, whole seconds only.
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss");
            this.acquisitionTimestamp = ZonedDateTime.ofLocal(
                    LocalDateTime.parse(gmtDate + " " + gmtTime, dateTimeFormatter),
                    ZoneId.of("Z"),
                    ZoneOffset.UTC).toEpochSecond() * 1000;
        }
        this.formatName = clip.metadataItemAsString("camera_model");
        this.formatLongName = clip.metadataItemAsString("camera_firmware_version");
        if (null != formatLongName) {
            String tmp = clip.metadataItemAsString("camera_firmware_revision");
            if (null != tmp) {
                // The revision is appended in parentheses, and only when a firmware version
                // exists.
                formatLongName += " (" + tmp + ")";
            }
        }
        String timeCode;
        // A preference of 0 selects the edge timecode; any other value selects the absolute one.
        if (0 == clip.metadataItemAsInt("user_timecode_preference")) {
            timeCode = clip.metadataItemAsString("start_edge_timecode");
        } else {
            timeCode = clip.metadataItemAsString("start_absolute_timecode");
        }
        if (null != timeCode) {
            try {
                this.timecode = Timecode.parse(frameRate, timeCode);
            } catch (Exception e) {
                LOG.warn("Invalid timecode '{}' in file '{}'", timeCode, LogFormatter.describe((Object) file));
            }
        }


        AudioBlockInfo info = clip.audioBlockInfo();

        List<AudioStream> audioStreams = new ArrayList<>();
        long audioBitRate = 0;
        // An audio stream is built only when the clip reports at least one audio block.
        if (0 < info.blockCount) {
            AudioStream stream = buildAudioStream(clip);
            audioBitRate += stream.getBitRate();
            audioStreams.add(stream);
        }

        List<Stream2> streams = new ArrayList<>();
        // Video is added first so its list position matches index 0. Its bit rate is the total
        // rate minus the audio stream's bit rate.
        streams.add(buildVideoStream(clip, bitRate, audioBitRate, frameRate));
        streams.addAll(audioStreams);
        this.streams = streams;
    }

    private AudioStream buildAudioStream(Clip clip) {
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.setCodec(StreamCodec.PCM_32);
        builder.setFourCC(FourCC.of("in32"));
        int sampleRate = clip.metadataItemAsInt("samplerate");
        // One tick per sample, which makes RedClipSource's audio positions sample counts.
        builder.setTimeBase(TimeBase.of(1, sampleRate));
        int bitWidth = 32;
        long channelCount = clip.audioChannelCount();

        long sampleCount = clip.audioSampleCount();
        // For example, 48000 Hz × 32 bits × 2 channels gives 3072000 bit/s.
        builder.setBitRate(sampleRate * bitWidth * channelCount);
        builder.setDuration(TimeValue.of(sampleCount, TimeBase.of(1, sampleRate)));
        builder.setStartTime(TimeValue.ZERO);
        // Index 1 matches the audio stream's list position after the video stream.
        builder.setIndex(1);
        builder.setUri(trackUri(file, builder.getIndex()));
        builder.setSampleRate(sampleRate);
        builder.setSampleFormat(SampleFormat.SIGNED_32_BIT);
        // The channel count is used as the layout id; checkedCast throws if it exceeds the int
        // range.
        builder.setChannelLayout(ChannelLayout.fromId(Ints.checkedCast(channelCount)));
        builder.setNumFramesPerPacket(1);
        return builder.buildAudioStream();
    }

    private VideoStream buildVideoStream(Clip clip, long bitRate, long audioBitRate, FrameRate frameRate) {
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.setCodec(Codec2.R3D);
        builder.setFourCC(null);
        // RedClipSource and GpuVideoDecoder both treat ticks of this time base as frame numbers.
        builder.setTimeBase(frameRate.getTimeBase());
        builder.setBitRate(bitRate - audioBitRate);
        // Reads the duration and startTime fields, so the constructor assigns them before calling
        // this method.
        builder.setDuration(duration);
        builder.setStartTime(startTime);
        builder.setIndex(0);
        builder.setSourceIndex(0);
        builder.setUri(trackUri(file, builder.getIndex()));
        builder.setFrameRate(frameRate);
        builder.setFixedFrameRate(true);
        builder.setWidth(Ints.checkedCast(clip.width()));
        builder.setHeight(Ints.checkedCast(clip.height()));
        float aspectRatio = clip.metadataItemAsFloat("pixel_aspect_ratio");
        // The ratio is kept to two decimals by truncation, so 1.333 becomes 133/100. A value of 0
        // yields square pixels, as the ffmpeg reader assumes for an unknown ratio.
        if (0 != aspectRatio) {
            builder.setPixelAspectRatio(AspectRatio.of((int) (aspectRatio * 100), 100));
        } else {
            builder.setPixelAspectRatio(AspectRatio.SQUARE);
        }
        // Left null; GpuVideoDecoder sets the pixel format on the stream it outputs.
        builder.setPixelFormat(null);
        builder.setFieldOrderCode(ScanOrder.PROGRESSIVE);
        builder.setTimestamps(null);
        builder.setRotationAngle(0);
        builder.setTransferCharacteristics(null);
        builder.setColorMatrix(null);
        builder.setColorRange(null);
        builder.setColorGamma(null);
        // This extension is the route by which the clip reaches GpuVideoDecoder.
        builder.addExtensionType(Clip.class, clip);
        return builder.buildVideoStream();
    }

    private static URI trackUri(File file, int index) {
        try {
            // The result is the file's URI followed by "#track=" and the index, for example
            // "#track=1" for audio.
            return new URI(file.toURI().toString() + "#track=" + index);
        } catch (URISyntaxException e) {
            // The checked exception is rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

}
