/*
 * Reads all container, stream and metadata properties from an open BRAW clip once, at
 * construction, into the AbstractMediaInfo fields, so the clip can be released right after.
 * Duration, overall bitrate, recording date, timecode and the full metadata table come from the
 * clip. An audio stream is added only when an audio interface is given and its bit depth is
 * supported. The video bitrate is the overall figure minus the audio one, and the frame and audio
 * sample counts are kept for the packet reader.
 */
package de.lanteno.braw.decoder;

import com.google.common.primitives.Ints;

import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawClipAudio;
import de.lanteno.braw.IBlackmagicRawMetadataIterator;
import de.lanteno.braw.Variant;
import de.lanteno.media.av.ARGB;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.Frame2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.TransferCharacteristics;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.AbstractMediaInfo;
import de.lanteno.media.av.stream.builder.AudioStreamBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClipSource extends AbstractMediaInfo {
    private static Logger log = LoggerFactory.getLogger(ClipSource.class);

    private final File file;
    private final long frameCount;
    private final long audioSampleCount;

    ClipSource(File file, IBlackmagicRawClip clip, IBlackmagicRawClipAudio clipAudio) {
        this.file = file;
        containerFormat = ContainerFormat.BRAW;

        FrameRate frameRate = FrameRate.fromValue(clip.getFrameRate());
        frameCount = clip.getFrameCount();
        // Duration is frameCount frames at the clip's frame rate, expressed in microseconds: 250
        // frames at 25 fps give 10,000,000.
        duration = AvMetadata.ofFrames(frameCount, frameRate).rescale(TimeBase.MICROSECONDS);
        // Bits per second from file size over duration in microseconds: a 100,000,000-byte file
        // over 10,000,000 µs gives 80,000,000.
        bitrate = (long) (file.length() * 8.0 * 1_000_000 / duration.value);
        startTime = AvMetadata.ZERO;
        // -1 marks an unknown creation time, and it stays -1 if the recording date cannot be
        // parsed.
        creationTime = -1;

        // formatValue never returns null: a missing value becomes the text "null", which fails
        // parsing and reaches the warning below.
        String orgDateStr = Variant.formatValue(clip.getMetadata("date_recorded"));
        if (orgDateStr != null) {
            try {
                LocalDate localDate = LocalDate.parse(orgDateStr, DateTimeFormatter.ofPattern("yyyy:MM:dd"));
                // The date is taken as midnight UTC and converted from epoch seconds to
                // milliseconds.
                creationTime = localDate.atStartOfDay(ZoneId.of("Z")).toEpochSecond() * 1000;
            } catch (IllegalArgumentException | DateTimeParseException e) {
                log.warn("Unparseable acquisition timestamp: {}", orgDateStr);
            }
        }

        cameraType = clip.getCameraType();
        firmwareVersion = Variant.formatValue(clip.getMetadata("firmware_version"));

        // The start timecode is that of frame 0, parsed at the clip's frame rate.
        timecode = Timecode.parse(frameRate, clip.getTimecodeForFrame(0L));

        AudioStreamInfo audioStream = null;
        long audioBitrate = 0;
        if (clipAudio != null) {
            audioStream = buildAudioTrack(clipAudio);
            // Audio with an unsupported bit depth yields no audio stream and adds no audio
            // bitrate.
            audioBitrate = audioStream != null ? audioStream.getBitrate() : 0;
        }
        // The sample count is read whenever an audio interface exists, even if no audio stream was
        // built.
        this.audioSampleCount = clipAudio != null ? clipAudio.getSampleCount() : 0;

        // The iterator starts on the first entry, so the do-while reads that entry before
        // advancing and stops once next() returns nonzero. The iterator is released only after the
        // loop.
        IBlackmagicRawMetadataIterator it = clip.getMetadataIterator();
        do {
            String key = it.getKey();
            if ("post_3dlut_embedded_data".equalsIgnoreCase(key)) {
                metadata.put(key, "<skipped>");
                // In a do-while, continue jumps to the next() condition, so skipping the embedded
                // LUT still advances the iterator. That entry's value is stored as a placeholder
                // instead of being formatted.
                continue;
            }
            metadata.put(key, Variant.formatValue(it.getData()));
        } while (it.next() == 0);
        it.release();

        List<StreamInfo> streams = new ArrayList<>();
        // Video is always the first stream, and audio, if present, is the second.
        streams.add(buildVideoTrack(clip, bitrate, audioBitrate, frameRate));
        if (audioStream != null) {
            streams.add(audioStream);
        }
        this.streams = streams;
    }

    long getFrameCount() {
        return frameCount;
    }

    long getAudioSampleCount() {
        return audioSampleCount;
    }

    private AudioStreamInfo buildAudioTrack(IBlackmagicRawClipAudio clipAudio) {
        AudioStreamBuilder b = new AudioStreamBuilder();

        final CodecIds codecId;
        SampleFormat sampleFormat;
        FourCC codecTag;
        int sampleRate = clipAudio.getSampleRate();
        int bitDepth = clipAudio.getBitDepth();
        long channelCount = clipAudio.getChannelCount();
        long sampleCount = clipAudio.getSampleCount();

        // Only bit depths of 16, 24 and 32 map to signed PCM; any other depth returns null, so the
        // clip gets no audio stream.
        switch (bitDepth) {
            case 16:
                codecId = CodecIds.PCM_S16;
                sampleFormat = SampleFormat.SIGNED_16_BIT;
                codecTag = FourCC.of("in16");
                break;
            case 24:
                codecId = CodecIds.PCM_S24;
                sampleFormat = SampleFormat.SIGNED_24_BIT;
                codecTag = FourCC.of("in24");
                break;
            case 32:
                codecId = CodecIds.PCM_S32;
                sampleFormat = SampleFormat.SIGNED_32_BIT;
                codecTag = FourCC.of("in32");
                break;
            default:
                return null;
        }

        b.setCodec(codecId);
        b.setSampleFormat(sampleFormat);
        b.setCodecTag(codecTag);
        // One tick of the timebase is one sample, so the duration below is the sample count
        // itself.
        b.setTimebase(TimeBase.of(1L, sampleRate));
        // Uncompressed PCM bitrate: 48000 Hz at 24 bits in 2 channels gives 2,304,000 bits per
        // second.
        b.setBitrate(sampleRate * bitDepth * channelCount);
        b.setDuration(AvMetadata.of(sampleCount, TimeBase.of(1L, sampleRate)));
        b.setStartTime(AvMetadata.ZERO);
        b.setDisposition(1);
        b.setUri(trackUri(file, b.getIndex()));
        b.setSampleRate(sampleRate);
        b.setChannelLayout(Frame2.fromChannelCount(Ints.checkedCast(channelCount)));
        b.setFrameSize(1);

        return b.build();
    }

    private MediaStream buildVideoTrack(IBlackmagicRawClip clip, long totalBitrate, long audioBitrate, FrameRate frameRate) {
        ParamsBuilder b = new ParamsBuilder();

        b.setCodec(CodecIds.BRAW);
        b.setCodecTag(FourCC.of("brlt"));
        // The video timebase is the inverse frame rate, so one tick is one frame; the packet
        // reader relies on this for frame-indexed timestamps.
        b.setTimebase(TimeBase.invert(frameRate.getRate()));
        // The video bitrate is what remains of the overall bitrate after audio.
        b.setBitrate(totalBitrate - audioBitrate);
        b.setDuration(duration);
        b.setStartTime(startTime);

        b.setDisposition(0);
        b.setProfile(0);

        b.setUri(trackUri(file, b.getIndex()));

        b.setFrameRate(frameRate);
        b.setConstantFrameRate(true);

        b.setWidth(Ints.checkedCast(clip.getWidth()));
        b.setHeight(Ints.checkedCast(clip.getHeight()));
        b.setColorModel(ARGB.STANDARD);
        b.setPixelFormat((PixelFormat) null);
        b.setScanType(ScanType.PROGRESSIVE);
        b.setKeyFrames((long[]) null);
        b.setRotation(0.0F);
        b.setColorPrimaries((ColorPrimaries) null);
        b.setTransferCharacteristics((TransferCharacteristics) null);
        b.setColorRange((ColorRange2) null);
        b.setLanguage((String) null);

        b.setAttribute(File.class, file);

        return b.build();
    }

    /**
     * Builds a per-track URI by appending "#track=" and the stream index to the file's URI; a
     * syntax failure is rethrown unchecked.
     */
    private static URI trackUri(File f, int index) {
        try {
            return new URI(f.toURI().toString() + "#track=" + index);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
