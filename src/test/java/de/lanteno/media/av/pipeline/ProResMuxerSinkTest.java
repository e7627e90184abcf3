/*
 * Runs the ProRes muxer sink in a pipeline fed by a scripted source, then reads the movie back
 * with IsomFile and checks sample tables, track count and timecode. Each test configures the
 * pipeline first to last, drives the sink with produce2, disposes it, and only then opens the
 * file, so the checks see what the sink left on disk. The second test shows that a timecode alone
 * adds no timecode track when no timecode duration is set.
 */
package de.lanteno.media.av.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.OutputSink;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileChannelAdapter;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.prores.track.ProResMuxerSink;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ProRes muxer writes video, PCM audio and a timecode track into a movie that IsomFile reads back. */
class ProResMuxerSinkTest {

    /** A source element that hands on the given frames in order. */
    static class FrameSource extends PipelineElement implements ElementType2 {
        /**
         * The tracks announced to the pipeline when this element prepares.
         */
        private final List<Track> tracks;
        /**
         * Frames handed out one per produce call, in insertion order and removed as they go.
         */
        private final Deque<MediaBuffer> frames;

        FrameSource(List<Track> tracks, Deque<MediaBuffer> frames) {
            this.tracks = tracks;
            this.frames = frames;
        }

        @Override
        protected void prepare() {
            // Registers each track on the stream view during prepare, before any frame is
            // produced.
            tracks.forEach(getStreamView()::addStream);
        }

        @Override
        protected MediaBuffer produce() {
            // poll returns null once the deque is empty, after the end-of-stream buffers have been
            // handed out.
            return frames.poll();
        }
    }

    /**
     * A zero-filled data buffer of the given size, tagged with its track and a duration; no
     * timestamp is set.
     */
    private static MediaBuffer frame(Track track, int bytes, RationalTime duration) {
        return new MediaBufferBuilder().setBuffers(ByteBuffer.allocate(bytes)).setDuration(duration)
                .setMetadata(FlowControl.class, FlowControl.DATA).setMetadata(Track.class, track).build();
    }

    @Test
    void writesMovieWithVideoAudioAndTimecode(@TempDir Path dir) throws Exception {
        // Pipeline support is initialised before any stream or element is built.
        AVPipeline.initialize();
        TimeBase frameRate = TimeBase.of(1, 25);
        VideoStreamBuilder videoBuilder = new VideoStreamBuilder().setWidth(320).setHeight(240);
        videoBuilder.setCodec(Codec2.PRORES).setFourCC(FourCC.of("apcn")).setTimeBase(frameRate);
        Track video = videoBuilder.buildVideoStream();
        // Two channels of 16-bit samples make four bytes per sample frame at 48 kHz.
        AudioStreamBuilder audioBuilder = new AudioStreamBuilder().setSampleRate(48000)
                .setSampleFormat(SampleFormat.SIGNED_16_BIT).setSampleSize(16).setChannelLayout(ChannelLayout2.fromChannelCount(2));
        audioBuilder.setTimeBase(TimeBase.of(1, 48000));
        Track audio = audioBuilder.buildAudioStream();
        Deque<MediaBuffer> frames = new ArrayDeque<>();
        for (int i = 0; i < 5; i++) {
            // Video frame sizes run from 1000 to 1004, so each entry in the size table is distinct
            // and the last can be checked by value.
            frames.add(frame(video, 1000 + i, RationalTime.of(1, frameRate)));
            // 1920 frames of 4 bytes: one video frame's worth of audio
            frames.add(frame(audio, 1920 * 4, RationalTime.of(1920, TimeBase.of(1, 48000))));
        }
        // Each track ends with its own end-of-stream buffer after all its data.
        frames.add(FlowControl.createEos(video));
        frames.add(FlowControl.createEos(audio));

        DefaultAVPipeline pipeline = new DefaultAVPipeline();
        pipeline.addElement(new FrameSource(List.of(video, audio), frames));
        ProResMuxerSink sink = new ProResMuxerSink();
        File movie = dir.resolve("out.mov").toFile();
        // The output is a file in the temporary directory, overwritten if present.
        sink.getOutput().setValue(FileHelper.toContent(movie));
        sink.getWriteOption().setValue(OutputSink.OpenOption.OVERWRITE);
        // The timecode starts at one hour, and the timecode duration of five frames matches the
        // five video frames.
        sink.getTimecode().setValue(Timecode.parse(frameRate, "01:00:00:00"));
        sink.getTimecodeDurationOption().setValue(RationalTime.of(5, frameRate));
        pipeline.addElement(sink);
        // The configure visitor runs over every element first to last before the sink pulls any
        // data.
        pipeline.visitElements(PipelineVisitors.createConfigureVisitor(), AVPipeline.Order2.FIRST_TO_LAST);
        sink.produce2();
        sink.dispose();

        IsomFile isom = new IsomFile();
        try (FileChannelAdapter in = new FileChannelAdapter(new FileInputStream(movie).getChannel())) {
            isom.read(in);
        }
        List<STSZ> sizes = isom.findBoxes(BoxMatchers.pathMatcher("stsz"));
        // Five video frames give five size entries, the fifth being 1000 + 4.
        assertEquals(5, sizes.get(0).getSampleCount());
        assertEquals(1004, sizes.get(0).getEntrySizes()[4]);
        // Audio gets one size entry per PCM sample frame: 5 buffers of 1920 = 9600.
        assertEquals(5 * 1920, sizes.get(1).getSampleCount());
        List<STTS> times = isom.findBoxes(BoxMatchers.pathMatcher("stts"));
        // Five one-tick frames at 1/25 give a duration of 5 in the first time-to-sample table.
        assertEquals(5, times.get(0).getDuration());
        MediaFile media = isom.toMedia();
        // Video, audio and timecode make three tracks.
        assertEquals(3, media.getTracks().size());
        // 01:00:00:00 at 25 fps is 3600 seconds of 25 frames, 90000 frames.
        assertEquals(25 * 3600, media.getTimecode().getFrameCount());
    }

    @Test
    void writesNoTimecodeTrackWithoutATimecodeDuration(@TempDir Path dir) throws Exception {
        AVPipeline.initialize();
        TimeBase frameRate = TimeBase.of(1, 25);
        VideoStreamBuilder videoBuilder = new VideoStreamBuilder().setWidth(320).setHeight(240);
        videoBuilder.setCodec(Codec2.PRORES).setFourCC(FourCC.of("apcn")).setTimeBase(frameRate);
        Track video = videoBuilder.buildVideoStream();
        Deque<MediaBuffer> frames = new ArrayDeque<>(List.of(frame(video, 1000, RationalTime.of(1, frameRate)),
                FlowControl.createEos(video)));

        DefaultAVPipeline pipeline = new DefaultAVPipeline();
        pipeline.addElement(new FrameSource(List.of(video), frames));
        ProResMuxerSink sink = new ProResMuxerSink();
        File movie = dir.resolve("out.mov").toFile();
        sink.getOutput().setValue(FileHelper.toContent(movie));
        sink.getWriteOption().setValue(OutputSink.OpenOption.OVERWRITE);
        // a timecode, but the timecode duration left at its default
        sink.getTimecode().setValue(Timecode.parse(frameRate, "01:00:00:00"));
        pipeline.addElement(sink);
        pipeline.visitElements(PipelineVisitors.createConfigureVisitor(), AVPipeline.Order2.FIRST_TO_LAST);
        sink.produce2();
        sink.dispose();

        IsomFile isom = new IsomFile();
        try (FileChannelAdapter in = new FileChannelAdapter(new FileInputStream(movie).getChannel())) {
            isom.read(in);
        }
        // Only the video trak is written, so the timecode was dropped for lack of a timecode
        // duration.
        assertEquals(1, isom.findBoxes(BoxMatchers.pathMatcher("trak")).size());
    }
}
