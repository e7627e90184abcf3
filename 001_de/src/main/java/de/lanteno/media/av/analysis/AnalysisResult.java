package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.content.Folder;
import de.lanteno.content.Visitors;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What one {@link Analyzer} run found: packets, video frames and audio samples with their
 * per-stream statistics, and the audio signal of each track. The result classes of this package
 * keep it as their owner; their data files lie under the data folder.
 */
public class AnalysisResult implements Disposable {

    final Logger logger = LoggerFactory.getLogger(getClass());
    final AnalysisFactory source;
    final Folder dataFolder;
    /** Where the analysis started; video frame offsets are counted from here. */
    TimeValue startTime = TimeValue.ZERO;
    private long elapsedMillis;
    private boolean disposed;

    /** Next index per track id; video frames and audio samples share one count. */
    private final Map<Integer, Integer> packetCounts = new HashMap<>();
    private final Map<Integer, Integer> frameCounts = new HashMap<>();
    private final List<Packet> packets = new ArrayList<>();
    private final List<VideoFrame> videoFrames = new ArrayList<>();
    private final List<AudioSample> audioSamples = new ArrayList<>();
    private final Map<Stream2, StreamStats> streamStats = new HashMap<>();
    /** Sorted by track id. */
    private final Map<Integer, AudioTrack> audioTracks = new TreeMap<>();

    AnalysisResult(MediaContainer container, Set<AnalysisOption> options, AnalysisFactory source, Folder dataFolder) {
        this.source = source;
        this.dataFolder = dataFolder;
    }

    void setPosition(TimeValue position) {
        this.startTime = position;
    }

    void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    private static int nextIndex(Map<Integer, Integer> counts, Stream2 stream) {
        int index = counts.getOrDefault(stream.getTrackId(), 0);
        counts.put(stream.getTrackId(), index + 1);
        return index;
    }

    Packet createPacket(Stream2 stream, Sample sample, TimeValue timebase, long size) {
        Packet packet = new Packet(this, stream, nextIndex(packetCounts, stream), sample, timebase, size);
        packets.add(packet);
        return packet;
    }

    VideoFrame createVideoFrame(Stream2 stream, FrameParameters frame, long size) {
        VideoFrame videoFrame = new VideoFrame(this, stream, frame, nextIndex(frameCounts, stream), size);
        videoFrames.add(videoFrame);
        return videoFrame;
    }

    AudioSample createAudioSample(Stream2 stream, TimeValue timebase, long size) {
        AudioSample audioSample = new AudioSample(this, stream, nextIndex(frameCounts, stream), timebase, size);
        audioSamples.add(audioSample);
        return audioSample;
    }

    StreamStats statsFor(Stream2 stream) {
        return streamStats.computeIfAbsent(stream, s -> new StreamStats(this, s));
    }

    /**
     * Appends a buffer of interleaved 8 bit samples (plane 0) to the signals of its track.
     */
    void addAudioSignal(MediaBuffer buffer, AudioStream stream) {
        audioTracks.computeIfAbsent(stream.getTrackId(), id -> new AudioTrack(stream)).append(buffer.getBuffer(0));
    }

    /**
     * The statistics of each analysed stream; the list is a copy.
     */
    public List<StreamStats> getStreamStatistics() {
        return new ArrayList<>(streamStats.values());
    }

    /**
     * A null filter keeps everything; the list is a copy.
     */
    public List<VideoFrame> findFrames(Predicate<? super VideoFrame> filter) {
        return Lists.newArrayList(Iterables.filter(videoFrames, filter != null ? filter : Predicates.alwaysTrue()));
    }

    /**
     * The audio tracks in track id order; a null filter keeps everything.
     */
    public List<AudioTrack> findTracks(Predicate<? super AudioTrack> filter) {
        return Lists.newArrayList(Iterables.filter(audioTracks.values(), filter != null ? filter : Predicates.alwaysTrue()));
    }

    /**
     * The channel signals of all audio tracks, in track id and then channel order.
     */
    public List<Signal> getChannels() {
        List<Signal> channels = new ArrayList<>();
        for (AudioTrack track : audioTracks.values()) {
            channels.addAll(track.channels);
        }
        return channels;
    }

    /**
     * Single use: frees the frames' screen dumps and deletes the data folder.
     */
    @Override
    public void dispose() {
        Preconditions.checkState(!disposed, "already disposed");
        for (VideoFrame videoFrame : videoFrames) {
            videoFrame.dispose();
        }
        dataFolder.accept(Visitors.createDeletingVisitor());
        disposed = true;
    }

    /**
     * The collected signal of one audio track, one {@link Signal} a channel.
     */
    public static class AudioTrack {

        final AudioStream stream;
        final List<Signal> channels = new ArrayList<>();

        AudioTrack(AudioStream stream) {
            this.stream = stream;
            for (int i = 0; i < stream.getChannelLayout().getChannelCount(); i++) {
                channels.add(new Signal());
            }
        }

        private void append(ByteBuffer interleaved) {
            ByteBuffer samples = interleaved.duplicate();
            samples.position(0);
            int channel = 0;
            while (samples.hasRemaining()) {
                channels.get(channel).add(samples.get());
                channel = (channel + 1) % channels.size();
            }
        }

        public Signal getChannelSignal(int channel) {
            return channels.get(channel);
        }
    }
}
