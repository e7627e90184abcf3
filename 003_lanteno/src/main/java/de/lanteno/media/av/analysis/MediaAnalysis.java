/*
 * Holds everything one media analysis collects and lets callers query it. Package code fills it
 * through addPacket, addVideoFrame, addAudioFrame, recordAudio and getOrCreateStreamStats, which
 * number units per track index and keep them in arrival order. The public getters return filtered
 * or sorted copies. Packets and frames resolve their data files in one "stream_N" folder per track
 * under dataFolder, and video frames may hold a reference-counted screen dump. dispose releases
 * those dumps and walks the data folder with a deleting visitor, and it may run only once.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.UnsignedBytes;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposer;
import de.lanteno.base.TextUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Visitors;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media analysis result data
 */
public class MediaAnalysis implements Disposable {

    private final Extensible source;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Copied on construction, and getOptions hands out another copy, so no caller can change the
     * set this analysis was built with.
     */
    private final Set<AnalysisOption> options;
    private final AnalysisFactory config;

    /**
     * Root of all per-track data files; dispose walks it with a deleting visitor.
     */
    private Folder dataFolder;

    /**
     * Holds the next packet index per track index; a missing key means the track has no packet
     * yet.
     */
    private final Map<Integer, Integer> packetCounts = new LinkedHashMap<Integer, Integer>();
    /**
     * One counter map serves both addVideoFrame and addAudioFrame, keyed by track index.
     */
    private final Map<Integer, Integer> frameCounts = new LinkedHashMap<Integer, Integer>();
    private List<Packet> packets = new ArrayList<Packet>();
    private List<VideoFrame> videoFrames = new ArrayList<VideoFrame>();
    private List<AudioFrame> audioFrames = new ArrayList<AudioFrame>();
    /**
     * Keyed by the Picture index given to recordAudio. It keeps insertion order, but
     * getAudioBuffers sorts the buffers anyway.
     */
    private Map<Integer, AudioBuffer2> audioBuffers = new LinkedHashMap<Integer, AudioBuffer2>();
    /**
     * Keyed by the Track object itself, so lookups depend on Track's equals and hashCode.
     */
    private Map<Track, StreamStatistics> streamStats = new HashMap<Track, StreamStatistics>();

    /**
     * Stored in milliseconds; getDuration converts with TimeUnit, which truncates, so 1500 ms
     * reads as 1 in seconds.
     */
    private long durationMs;
    private boolean disposed;
    /**
     * Reference point that VideoFrame.getTimeOffset subtracts; it stays null until setTimebase is
     * called.
     */
    private RationalTime timebase;

    /**
     * Package-private, so only code in this package creates analyses.
     */
    MediaAnalysis(Extensible source, Set<AnalysisOption> options, AnalysisFactory config, Folder dataFolder) {
        this.source = source;
        this.options = Sets.newLinkedHashSet(options);
        this.config = config;
        this.dataFolder = dataFolder;
    }

    void setTimebase(RationalTime timebase) {
        this.timebase = timebase;
    }

    void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getDuration(TimeUnit timeUnit) {
        return timeUnit.convert(durationMs, TimeUnit.MILLISECONDS);
    }

    public Set<AnalysisOption> getOptions() {
        return Sets.newLinkedHashSet(options);
    }

    public Extensible getSource() {
        return source;
    }

    /**
     * Gives the packet the next zero-based index of its track. The first packet of track 2 gets
     * index 0 and leaves packetCounts at 2→1; the next one gets 1. Every packet is also appended
     * to the list shared by all tracks.
     */
    Packet addPacket(Track stream, Source packetSource, RationalTime timebase, long timestamp) {
        int streamPacketCount = 0;
        if (packetCounts.containsKey(stream.getIndex())) {
            streamPacketCount = packetCounts.get(stream.getIndex());
        }
        packetCounts.put(stream.getIndex(), streamPacketCount + 1);
        Packet pkt = new Packet(stream, streamPacketCount, packetSource, timebase, timestamp);
        packets.add(pkt);
        return pkt;
    }

    VideoFrame addVideoFrame(Track stream, Frame frame, long bytes) {
        int streamFrameCount = 0;
        if (frameCounts.containsKey(stream.getIndex())) {
            streamFrameCount = frameCounts.get(stream.getIndex());
        }
        frameCounts.put(stream.getIndex(), streamFrameCount + 1);
        VideoFrame videoFrame = new VideoFrame(stream, frame, streamFrameCount, bytes);
        videoFrames.add(videoFrame);
        return videoFrame;
    }

    AudioFrame addAudioFrame(Track stream, RationalTime timebase, long bytes) {
        int streamFrameCount = 0;
        if (frameCounts.containsKey(stream.getIndex())) {
            streamFrameCount = frameCounts.get(stream.getIndex());
        }
        frameCounts.put(stream.getIndex(), streamFrameCount + 1);
        AudioFrame audioBuffer = new AudioFrame(stream, streamFrameCount, timebase, bytes);
        audioFrames.add(audioBuffer);
        return audioBuffer;
    }

    /**
     * Creates a track's statistics on first request and returns the same instance afterwards, so
     * packets fed to it accumulate.
     */
    StreamStatistics getOrCreateStreamStats(Track stream) {
        if (!streamStats.containsKey(stream)) {
            streamStats.put(stream, new StreamStatistics(stream));
        }
        return streamStats.get(stream);
    }

    /**
     * A null filter selects every packet. The result is a new list in arrival order, so changing
     * it does not touch the analysis.
     */
    public List<Packet> getPackets(Predicate<Packet> filter) {
        return Lists.newArrayList(Iterables.filter(packets, filter != null ? filter : Predicates.alwaysTrue()));
    }

    public List<VideoFrame> getVideoFrames(Predicate<VideoFrame> filter) {
        return Lists.newArrayList(Iterables.filter(videoFrames, filter != null ? filter : Predicates.alwaysTrue()));
    }

    public List<AudioFrame> getAudioFrames(Predicate<AudioFrame> filter) {
        return Lists.newArrayList(Iterables.filter(audioFrames, filter != null ? filter : Predicates.alwaysTrue()));
    }

    /**
     * Buffers are sorted by their info index before filtering; a null filter again selects all.
     */
    public List<AudioBuffer2> getAudioBuffers(Predicate<AudioBuffer2> filter) {
        List<AudioBuffer2> buffers = new ArrayList<AudioBuffer2>(audioBuffers.values());
        Collections.sort(buffers, new Comparator<AudioBuffer2>() {
            @Override
            public int compare(AudioBuffer2 o1, AudioBuffer2 o2) {
                return Integer.valueOf(o1.info.getIndex()).compareTo(o2.info.getIndex());
            }
        });
        return Lists.newArrayList(Iterables.filter(buffers, filter != null ? filter : Predicates.alwaysTrue()));
    }

    /**
     * Channels come out track by track in index order, and within a track in channel order;
     * MediaComparison.maxChannelDifference pairs channels by this order.
     */
    public List<ChannelBuffer> getChannelBuffers() {
        List<ChannelBuffer> allBuffers = Lists.newArrayList();
        for (AudioBuffer2 audioBuffer : getAudioBuffers(null)) {
            allBuffers.addAll(audioBuffer.getChannels());
        }
        return allBuffers;
    }

    /**
     * The HashMap has no order, so the copy is sorted by track index.
     */
    public List<StreamStatistics> getStreamStatistics() {
        List<StreamStatistics> sorted = new ArrayList<StreamStatistics>(streamStats.values());
        Collections.sort(sorted, new Comparator<StreamStatistics>() {
            @Override
            public int compare(StreamStatistics o1, StreamStatistics o2) {
                return Integer.valueOf(o1.getStream().getIndex()).compareTo(o2.getStream().getIndex());
            }
        });
        return sorted;
    }

    /**
     * Returns null for a track that has no statistics yet.
     */
    public StreamStatistics getStreamStats(Track stream) {
        return streamStats.get(stream);
    }

    /**
     * Running bitrate figures for one track, updated one packet at a time by addPacket.
     */
    public class StreamStatistics {

        protected final Track stream;
        /**
         * -1 marks "no packet yet", so the first packet always sets the minimum.
         */
        private long minBitrate = -1;
        private long overallBitrate;
        private long maxBitrate;
        private long totalBytes;
        /**
         * Sum of the packet durations seen so far, starting at zero in the track's time base.
         */
        RationalTime timebase;

        private int packetCount;

        StreamStatistics(Track stream) {
            this.stream = stream;
            this.timebase = RationalTime.of(0, stream.getTimeBase());
        }

        /**
         * Each call derives one packet bitrate as bits over the packet's duration in seconds, and
         * an overall bitrate as all bits over the summed duration. With getTimestamp() at 1000 and
         * a 0.04 s duration, packetBits is 8000 and the bitrate is 200000. A zero duration makes
         * the double quotient infinite, which the long cast turns into Long.MAX_VALUE.
         */
        void addPacket(Packet pkt) {
            packetCount++;
            totalBytes += pkt.getTimestamp();

            RationalTime duration = pkt.getPacketInfo().getDuration();
            timebase = timebase.plus(duration);

            long packetBits = pkt.getTimestamp() * 8;
            long bitrate = (long) (packetBits / duration.toSeconds());

            if (minBitrate < 0 || bitrate < minBitrate) {
                minBitrate = bitrate;
            }
            if (bitrate > maxBitrate) {
                maxBitrate = bitrate;
            }

            long totalBits = totalBytes * 8;
            overallBitrate = (long) (totalBits / timebase.toSeconds());
        }

        public long getMinBitrate() {
            return minBitrate;
        }

        public long getOverallBitrate() {
            return overallBitrate;
        }

        public long getMaxBitrate() {
            return maxBitrate;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public RationalTime getTimebase() {
            return timebase;
        }

        public int getPacketCount() {
            return packetCount;
        }

        public Track getStream() {
            return stream;
        }
    }

    /**
     * Base for one analysed packet or frame. Track, per-track index, timebase and timestamp are
     * fixed at creation, while md5 stays null until setMd5 is called.
     */
    public abstract class AnalysisUnit {
        protected final Track stream;
        protected final int index;
        protected final long timestamp;
        protected byte[] md5;
        protected final RationalTime timebase;

        private AnalysisUnit(Track stream, int index, RationalTime timebase, long timestamp) {
            Preconditions.checkNotNull(stream, "stream required");
            // Only a finite timebase must use the track's time base; non-finite values pass. A
            // mismatch throws IllegalStateException, and a null timebase fails here with
            // NullPointerException.
            Preconditions.checkState(!timebase.isFinite() || timebase.timebase.equals(stream.getTimeBase()), "timebase does not match, was %s, expected %s", timebase.timebase, stream.getTimeBase());

            this.stream = stream;
            this.index = index;
            this.timestamp = timestamp;
            this.timebase = timebase;
        }

        public Track getStream() {
            return stream;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public byte[] getMd5() {
            return md5;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public RationalTime getTimebase() {
            return timebase;
        }

        void setMd5(byte[] md5) {
            this.md5 = md5;
        }

        public abstract RegularFile getDataFile();

        /**
         * Lazily creates "stream_<trackId>" under the data folder. It is created whenever the path
         * is not a regular file.
         */
        protected Folder getStreamFolder() {
            Folder streamFolder = dataFolder.resolveFolder("stream_" + stream.getIndex());
            if (!streamFolder.isFile()) {
                streamFolder.create();
            }
            return streamFolder;
        }

        /**
         * A fresh format per call pads to six digits without grouping: index 42 becomes "000042",
         * while 1234567 keeps all seven digits.
         */
        protected NumberFormat getIndexFormat() {
            NumberFormat indexFormat = NumberFormat.getIntegerInstance();
            indexFormat.setMinimumIntegerDigits(6);
            indexFormat.setGroupingUsed(false);
            return indexFormat;
        }
    }

    public class Packet extends AnalysisUnit {

        private Source info;

        private Packet(Track stream, int index, Source info, RationalTime timebase, long timestamp) {
            super(stream, index, timebase, timestamp);
            this.info = info;
        }

        public Source getPacketInfo() {
            return info;
        }

        /**
         * Returns 0 when the duration is the maximum time, invalid or zero. Otherwise it divides
         * timestamp times 8000 by the duration in milliseconds, so 1000 over 40 ms gives 200000.
         */
        public long getTimeMs() {
            return info.getDuration().isMaxTime() ||
                   info.getDuration().isInvalid() ||
                   info.getDuration().equals(RationalTime.ZERO) ? 0 :
                timestamp * 8000 / (info.getDuration().toMillis());
        }

        @Override
        public RegularFile getDataFile() {
            // Index 42 resolves to "pkt_000042.dat" inside the track's "stream_N" folder.
            return getStreamFolder().resolveFile("pkt_" + getIndexFormat().format(index) + ".dat");
        }
    }

    /**
     * Common base for decoded frames; it adds nothing to AnalysisUnit.
     */
    public abstract class MediaUnit extends AnalysisUnit {

        private MediaUnit(Track stream, int index, RationalTime timebase, long timestamp) {
            super(stream, index, timebase, timestamp);
        }
    }

    /**
     * A decoded video frame with its metadata, an optional histogram and an optional in-memory
     * screen dump that this frame holds a reference to until dispose.
     */
    public class VideoFrame extends MediaUnit implements Disposable {

        private final Frame metadata;
        private de.lanteno.media.av.MediaBuffer screenDump;
        private Histogram histogram;
        /**
         * Explicit link to the enclosing analysis, used for its config, logger and timebase.
         */
        final MediaAnalysis owner;

        private VideoFrame(Track stream, Frame frame, int index, long timestamp) {
            // The frame's pts becomes the unit timebase, so a finite pts must share the track's
            // time base.
            super(stream, index, frame.getPts(), timestamp);
            this.metadata = frame;
            this.owner = MediaAnalysis.this;
        }

        public Frame getMetadata() {
            return metadata;
        }

        /**
         * Casts the track, so it throws ClassCastException unless the track is a VideoTrack.
         */
        public VideoTrack getRawFrame() {
            return (VideoTrack) getStream();
        }

        public Histogram getHistogram() {
            return histogram;
        }

        void setHistogram(Histogram histogram) {
            this.histogram = histogram;
        }

        /**
         * Stores the buffer without retaining it; dispose later releases it once.
         */
        void setScreenDump(de.lanteno.media.av.MediaBuffer screenDump) {
            this.screenDump = screenDump;
        }

        public long getByteCount() {
            return metadata.getPts().toMicros();
        }

        /**
         * Gives the seconds between the frame's pts and the analysis timebase: pts 2.5 s against a
         * timebase of 0.5 s gives 2.0. setTimebase must have been called first.
         */
        public double getTimeOffset() {
            return metadata.getPts().toSeconds() - owner.timebase.toSeconds();
        }

        @Override
        public RegularFile getDataFile() {
            return getStreamFolder().resolveFile("raw_" + getIndexFormat().format(index) + ".dat");
        }

        public RegularFile getFrameFile() {
            return getStreamFolder().resolveFile("frame_" + getIndexFormat().format(index) + ".png");
        }

        /**
         * An in-memory dump is retained before it is returned, so every caller owns one reference
         * and must release it. Without one, the PNG frame file is decoded afresh on each call.
         */
        @de.lanteno.media.av.MethodMarker
        public de.lanteno.media.av.MediaBuffer getScreenDump() {
            if (screenDump != null) {
                screenDump.retain();
                return screenDump;
            }

            RegularFile dumpFile = getFrameFile();
            Preconditions.checkState(dumpFile != null, "No screendump available, check analysis options");

            owner.log.trace("Reading screen dump from {}", FileHelper.resourceToFile(dumpFile).getAbsolutePath());

            return readScreenDump(dumpFile);
        }

        /**
         * Builds a pipeline of source, decoder, converter and buffer sink, and takes the one
         * frame. The pipeline is always disposed, even if building throws and it is still null.
         */
        private de.lanteno.media.av.MediaBuffer readScreenDump(IoSource dumpFile) {
            AVPipelineImpl avPipeline = null;
            try {
                PipelineBuilder pipelineBuilder = new PipelineBuilder();
                pipelineBuilder.addElement(owner.config.createPipeline(dumpFile));
                pipelineBuilder.addElement(owner.config.createJob(MediaType.VIDEO));
                pipelineBuilder.addElement(owner.config.getChannelLayout());
                PipelineBuffers bufferIterator = new PipelineBuffers();
                pipelineBuilder.addElement(bufferIterator);

                avPipeline = pipelineBuilder.build();

                return bufferIterator.getBuffer();
            } finally {
                Disposer.disposeQuietly(avPipeline);
            }
        }

        @Override
        public String toString() {
            // The md5 is printed as hex, or as "N/A" while it is unset.
            return "VideoFrame stream " + stream.getIndex() + ", frame " + index + ", md5=" + (md5 != null ? TextUtils.toHex(md5) : "N/A") + ", metadata=" + metadata;
        }

        /**
         * MediaAnalysis.dispose calls this for every frame; a frame without an in-memory dump
         * releases nothing.
         */
        @Override
        public void dispose() {
            if (screenDump != null) {
                screenDump.release();
            }
        }
    }

    public class AudioFrame extends MediaUnit {
        private AudioFrame(Track stream, int index, RationalTime timebase, long timestamp) {
            super(stream, index, timebase, timestamp);
        }

        /**
         * Casts the track, so it throws ClassCastException unless the track is a Picture.
         */
        public Picture getAudioBuffer() {
            return (Picture) getStream();
        }

        @Override
        public RegularFile getDataFile() {
            // Uses the same "raw_" naming as video frames inside the track's folder.
            return getStreamFolder().resolveFile("raw_" + getIndexFormat().format(index) + ".dat");
        }
    }

    /**
     * Keeps one AudioBuffer2 per Picture index, built from the metadata of its first frame. For
     * later frames the metadata only selects the buffer, and each frame's bytes are appended to
     * it.
     */
    void recordAudio(MediaBuffer frame, Picture metadata) {
        int stream = metadata.getIndex();
        AudioBuffer2 buf = audioBuffers.get(stream);
        if (buf == null) {
            buf = new AudioBuffer2(metadata);
            audioBuffers.put(stream, buf);
        }

        buf.appendFrame(frame);
    }

    /**
     * Collects one audio track's bytes as unsigned 8-bit samples twice: interleaved in samples,
     * and split into one ChannelBuffer per channel. It also adds up energy for the whole track and
     * for each channel.
     */
    public class AudioBuffer2 {

        /**
         * Extra capacity added to the size estimated from sample rate, channels and seconds.
         */
        static final int PADDING_BYTES = 64000;

        private Picture info;
        private ByteBuffer samples;
        private ChannelBuffer[] channels;
        private double energy = 0.0d;
        private int sampleCount = 0;

        AudioBuffer2(Picture info) {
            this.info = info;
            int channels = info.getChannelLayout().trackCount();
            double durationSeconds = info.getStartPts().toSeconds();
            // Capacity is sampleRate × channels × seconds plus padding: 48000 Hz, 2 channels and
            // 1.0 s give 96000 + 64000 = 160000 bytes. Appending beyond capacity makes
            // ByteBuffer.put throw BufferOverflowException.
            samples = ByteBuffer.allocate((int) (info.getSampleRate() * channels * durationSeconds) + PADDING_BYTES);
            this.channels = new ChannelBuffer[channels];
            for (int i = 0; i < channels; i++) {
                this.channels[i] = new ChannelBuffer(info.getSampleRate(), durationSeconds);
            }
        }

        /**
         * The byte count of plane 0 must divide evenly by the channel count, else
         * IllegalStateException is thrown. For example, 1024 bytes on 2 channels add 512 to
         * sampleCount.
         */
        private void appendFrame(MediaBuffer frame) {
            ByteBuffer interleaved = frame.getBuffer(0);
            int samples = interleaved.limit();
            int channels = info.getChannelLayout().trackCount();
            if (samples % channels != 0) {
                throw new IllegalStateException("number of samples (" + samples + ") cannot be devided by number of channels (" + channels + ")");
            }

            // Each sample adds its absolute amplitude, scaled to 0..1, times 1/sampleRate, so
            // energy grows with signal level and time. At 48000 Hz, byte 0 adds 1/48000 and byte
            // 128 adds nothing.
            final double scale = 1.0d / (info.getSampleRate());
            this.sampleCount += samples / channels;

            // Rewinding before the bulk put copies the whole frame. The put leaves the position at
            // the limit, so it is reset again for the per-sample loop, and once more at the end so
            // the frame is left at its start.
            interleaved.position(0);
            this.samples.put(interleaved);
            interleaved.position(0);

            int currentChannel = 0;
            while (interleaved.hasRemaining()) {
                final byte sample = interleaved.get();
                final double value = Math.abs((UnsignedBytes.toInt(sample) - 128.0) / 128.0) * scale;
                this.energy += value;

                // Bytes go round-robin over the channels: with 2 channels, byte 0 goes to channel
                // 0, byte 1 to channel 1 and byte 2 to channel 0.
                ChannelBuffer channel = this.channels[currentChannel++];
                channel.data.put(sample);
                channel.energy += value;
                channel.sampleCount++;
                if (currentChannel >= channels) {
                    currentChannel = 0;
                }
            }
            interleaved.position(0);
        }

        public double getEnergy() {
            return energy;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public Picture getInfo() {
            return info;
        }

        public ChannelBuffer getChannel(int index) {
            Preconditions.checkArgument(index < channels.length, "Invalid channel index " + index);
            return channels[index];
        }

        public List<ChannelBuffer> getChannels() {
            // Returns a fixed-size list view over the channel array.
            return Arrays.asList(channels);
        }

        /**
         * Compares the interleaved samples over the larger of the two per-channel counts times the
         * channel count: 500 and 512 samples on 2 channels compare 1024 bytes. sampleSkip shifts
         * the read position in other's buffer.
         */
        public double differenceFrom(AudioBuffer2 other, int sampleSkip) {
            Preconditions.checkNotNull(other);
            Preconditions.checkArgument(other.getInfo().getChannelLayout().trackCount() == this.info.getChannelLayout().trackCount(), "Number of channels must match");
            int sampleCount = Math.max(this.sampleCount, other.getSampleCount()) * info.getChannelLayout().trackCount();
            samples.rewind();
            other.samples.rewind();
            return meanAbsDifference(this.samples, other.samples, sampleCount, sampleSkip);
        }
    }

    /**
     * Holds one channel's samples; AudioBuffer2.appendFrame fills the data, energy and count
     * directly.
     */
    public class ChannelBuffer {

        private static final int PADDING = 32000;
        ByteBuffer data;
        double energy;
        int sampleCount;

        ChannelBuffer(int width, double durationSeconds) {
            // The width argument is the sample rate, so capacity is one byte per sample for the
            // given seconds plus 32000.
            data = ByteBuffer.allocate((int) (width * durationSeconds + PADDING));
        }

        /**
         * Compares over the larger of the two sample counts, reading other's data shifted by
         * sampleSkip.
         */
        public double differenceFrom(ChannelBuffer other, int sampleSkip) {
            Preconditions.checkNotNull(other);
            int sampleCount = Math.max(this.sampleCount, other.sampleCount);
            data.rewind();
            other.data.rewind();
            return meanAbsDifference(this.data, other.data, sampleCount, sampleSkip);
        }

        public ByteBuffer getData() {
            return data;
        }

        public int getSampleCount() {
            return sampleCount;
        }
    }

    /**
     * Only dispose calls this, so a second dispose throws IllegalStateException; the getters keep
     * working after dispose.
     */
    private void checkNotDisposed() {
        Preconditions.checkState(!disposed, "already disposed");
    }

    /**
     * Screen dumps are released first, then the data folder is walked with a deleting visitor. A
     * ResourceException there is only logged, and the analysis is marked disposed regardless.
     */
    @Override
    public void dispose() {
        checkNotDisposed();
        for (VideoFrame videoFrame : getVideoFrames(null)) {
            videoFrame.dispose();
        }
        try {
            dataFolder.accept(Visitors.createDeletingVisitor());
        } catch (ResourceException e) {
            log.error("Error deleting data folder", e);
        }
        disposed = true;

    }

    /**
     * Averages |v1 - v2| over sampleCount positions, reading buf2 at i + sampleSkip, then halves
     * the result. Normalized values lie between -1 and 127/128, so the result stays between 0 and
     * just under 1. A sampleCount of 0 gives NaN.
     */
    private static double meanAbsDifference(ByteBuffer buf1, ByteBuffer buf2, int sampleCount, int sampleSkip) {
        double diff = 0;
        for (int i = 0; i < sampleCount; i++) {
            byte b = buf1.get(i);
            float v1 = i < buf1.limit() ? normalize(b) : 0;
            byte b2 = buf2.get(i + sampleSkip);
            float v2 = i < buf2.limit() ? normalize(b2) : 0;
            diff += Math.abs(v1 - v2);
        }
        return diff / sampleCount / 2;
    }

    /**
     * Maps an unsigned byte to roughly -1..1 around 128: 0 gives -1.0, 128 gives 0.0 and 255 gives
     * 0.9921875.
     */
    private static final float normalize(byte b) {
        return (UnsignedBytes.toInt(b) - 128.0f) / 128.0f;
    }
}
