/*
 * Feeds a BRAW clip into the media pipeline as a video stream and, when the clip exposes audio, an
 * audio stream. Construction opens the clip once, lets ClipSource read every stream property, and
 * keeps only the audio interface. readPacket is then called for each stream in turn. Video packets
 * carry the timing of the next frame index with a one-byte payload. Audio packets read one video
 * frame's worth of samples into an aligned native buffer. seek only records a target, which the
 * next readPacket applies to both counters; reset rewinds them, and dispose releases the audio
 * interface.
 */
package de.lanteno.braw.decoder;

import com.google.common.base.Preconditions;

import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.braw.BlackmagicRawException;
import de.lanteno.braw.IBlackmagicRaw;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawClipAudio;
import de.lanteno.braw.IBlackmagicRawFactory;
import de.lanteno.braw.IID;
import de.lanteno.braw.IUnknown;
import de.lanteno.resource.MediaSource;
import de.lanteno.resource.ResourceEntry;
import de.lanteno.resource.index.IndexStore;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.AvMetadataHolder;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.PacketBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.StreamCollector;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.io.File;
import java.nio.ByteBuffer;

public class BrawStreamSource extends Pipeline implements PipelineStage {
    private IBlackmagicRawClipAudio audioClip;

    private ClipSource clipSource;
    private MediaStream videoTrack;
    private AudioStreamInfo audioTrack;
    private long videoFrame = 0;
    private long audioSample = 0;
    private volatile long seekTarget = -1;

    /**
     * Only ResourceEntry sources are accepted. Factory, codec and clip are released before the
     * constructor returns. The audio interface is kept for reading samples and is released in
     * dispose().
     */
    private BrawStreamSource(MediaSource source) {
        Preconditions.checkArgument(source instanceof ResourceEntry);

        File f = IndexStore.resolveFile((ResourceEntry) source);

        IBlackmagicRawFactory factory = BlackmagicRawAPIDispatch.createFactory();
        IBlackmagicRaw blackmagicRaw = null;
        IBlackmagicRawClip blackmagicRawClip = null;
        try {
            blackmagicRaw = factory.createCodec();
            blackmagicRawClip = blackmagicRaw.openClip(f.getAbsolutePath());

            try {
                // The cast runs only if the query succeeds. A BlackmagicRawException leaves
                // audioClip null, so ClipSource builds no audio stream.
                audioClip = (IBlackmagicRawClipAudio) blackmagicRawClip.queryInterface(IID.IID_IBlackmagicRawClipAudio);
            } catch (BlackmagicRawException e) {
                // no audio interface: the clip is read without audio
            }

            // ClipSource copies everything it needs while the clip is still open and keeps no
            // reference to the clip, which the finally block releases right after.
            clipSource = new ClipSource(f, blackmagicRawClip, audioClip);
        } finally {
            // Releases in reverse order of creation, also when opening the clip or building
            // ClipSource throws.
            IUnknown.safeRelease(blackmagicRawClip);
            IUnknown.safeRelease(blackmagicRaw);
            IUnknown.safeRelease(factory);
        }
    }

    @Override
    protected void openStreams() {
        // Each stream joins the collector only if the settings' filter accepts it. The audio
        // stream is skipped entirely when the clip has none.
        StreamCollector collector = getStreamCollector();
        videoTrack = clipSource.getVideoStream();
        if (getSettings().getStreamFilter().apply(videoTrack)) {
            collector.add(videoTrack);
        }
        audioTrack = clipSource.getAudioStream();
        if (audioTrack != null && getSettings().getStreamFilter().apply(audioTrack)) {
            collector.add(audioTrack);
        }
    }

    public static BrawStreamSource open(MediaSource s) {
        return new BrawStreamSource(s);
    }

    @Override
    public AvMetadataHolder getMediaInfo() {
        return clipSource;
    }

    @Override
    public void seek(AvMetadata m) {
        Preconditions.checkNotNull(m);
        // Only stores the target, converted to the video timebase. One tick of that timebase is
        // one frame, because ClipSource sets it to the inverse frame rate, so 2 seconds at 25 fps
        // become 50. The volatile field lets a seek from another thread reach the synchronized
        // readPacket, which applies it.
        seekTarget = m.rescale(clipSource.getVideoStream().getTimebase()).value;
    }

    @Override
    public void enableStream(StreamInfo s) {
    }

    @Override
    public void disableStream(StreamInfo s) {
    }

    @Override
    public boolean handlesStream(StreamInfo s) {
        // Compares against the two tracks set in openStreams. Before openStreams runs both are
        // null, so every stream is rejected.
        return s != null && (s.equals(audioTrack) || s.equals(videoTrack));
    }

    @Override
    protected synchronized AvProfiler readPacket() {

        // A pending seek is applied here, under the lock, and then cleared so it takes effect
        // once; -1 means no seek is pending.
        if (seekTarget != -1) {
            videoFrame = seekTarget;
            if (audioTrack != null) {
                // The audio position is derived from the new frame index. For example, frame 50 at
                // 25 fps is 2 seconds, which in a 1/48000 timebase is sample 96000.
                audioSample = AvMetadata.ofFrames(videoFrame, videoTrack.getFrameRate()).rescale(audioTrack.getTimebase()).value;
            }
            seekTarget = -1;
        }

        // The base pipeline's currentStreamIndex decides which stream this call serves.
        StreamInfo bStream = getStreams().get(currentStreamIndex()).getInfo();
        MediaType type = bStream.getMediaType();

        if (MediaType.VIDEO == type) {

            // Past the last frame, the stream signals end of stream instead of returning a packet.
            if (videoFrame >= clipSource.getFrameCount()) {
                return FlowControl.endOfStream(videoTrack);
            }

            // pts equals the frame index, because one tick of the video timebase is one frame.
            // Every packet is marked as a key frame with an unknown byte position.
            AvMetadata pts = AvMetadata.of(videoFrame, videoTrack.getTimebase());
            AvMetadata duration = AvMetadata.ofFrames(1, videoTrack.getFrameRate());

            FrameBuilder profiler = new FrameBuilder();
            profiler.setAttribute(StreamInfo.class, videoTrack);
            profiler.setPts(pts);
            profiler.setDuration(duration);
            profiler.setAttribute(FlowControl.class, FlowControl.DATA);
            // The payload is a single zero byte; the frame is identified only by its pts and
            // duration.
            profiler.setData(ByteBuffer.wrap(new byte[]{0}));

            PacketBuilder pb = new PacketBuilder();
            pb.setDts(pts);
            pb.setPts(pts);
            pb.setDuration(duration);
            pb.setKeyFrame(true);
            pb.setPosition(-1L);

            profiler.setAttribute(FrameInfo.class, pb.build());

            videoFrame++;
            return profiler.build();

        } else if (audioTrack != null && MediaType.AUDIO == type) {
            // Channel count and sample width give the size of one sample frame; for example, 2
            // channels of 24 bits make 6 bytes.
            int channels = audioTrack.getChannelLayout().getChannelCount();
            int bytesPerSample = audioTrack.getSampleFormat().getBits() / 8;

            if (audioSample >= clipSource.getAudioSampleCount()) {
                return FlowControl.endOfStream(audioTrack);
            }

            AvMetadata pts = AvMetadata.of(audioSample, audioTrack.getTimebase());

            FrameBuilder profiler = new FrameBuilder();
            profiler.setAttribute(StreamInfo.class, audioTrack);
            profiler.setPts(pts);

            // Each packet requests one video frame's span of audio: at 25 fps and 48000 Hz that is
            // 1/25 s, or 1920 samples.
            long audioSampleCount = AvMetadata.ofFrames(1, videoTrack.getFrameRate()).rescale(audioTrack.getTimebase()).value;

            long paddedSize = audioSampleCount * channels * bytesPerSample;
            long alignment = 512L;
            // Rounds the byte size up to a multiple of 512 for the aligned allocation. For
            // example, 1920 samples of 6 bytes are 11520 bytes, which rounds up to 11776.
            long alignedBufferSize = (paddedSize + alignment - 1) / alignment * alignment;

            BytePointer bufferPtr = STDLib.allocAligned(alignedBufferSize, alignment).asBytePointer();

            AvMetadata duration = AvMetadata.of(audioSampleCount, audioTrack.getTimebase());
            // The buffer size and sample count are narrowed to int for the native call. Only the
            // bytes actually read are exposed as frame data, not the padded size.
            long bytesRead = audioClip.readSamples(audioSample, bufferPtr, (int) alignedBufferSize,
                    (int) audioSampleCount).bytesRead;

            profiler.setAttribute(FlowControl.class, FlowControl.DATA);
            profiler.setData(bufferPtr.asByteBuffer(bytesRead));
            // The native buffer outlives this method and is freed with the matching aligned free
            // only when the frame is released.
            profiler.setReleaseHook(() -> {
                STDLib.freeAligned(bufferPtr);
            });
            profiler.setDuration(duration);

            PacketBuilder pb = new PacketBuilder();
            pb.setDts(pts);
            pb.setPts(pts);
            pb.setDuration(duration);
            pb.setKeyFrame(true);
            pb.setPosition(-1L);

            profiler.setAttribute(FrameInfo.class, pb.build());

            int bytesPerSampleFrame = channels * bytesPerSample;
            // Advances by the whole sample frames actually read: 11520 bytes at 6 bytes each moves
            // 1920 samples. After a short read, the next packet starts where this one stopped.
            audioSample += bytesRead / bytesPerSampleFrame;
            return profiler.build();
        }

        // Reached for a stream that is neither video nor a present audio track.
        throw new IllegalStateException("Unsupported stream: " + bStream);
    }

    @Override
    public synchronized void reset() {
        // Rewinds both positions before the base pipeline resets its own state.
        videoFrame = 0;
        audioSample = 0;
        super.reset();
    }

    @Override
    public synchronized void dispose() {
        // Releases the audio interface kept since construction and stores the return value of
        // safeRelease back into the field.
        audioClip = (IBlackmagicRawClipAudio) IUnknown.safeRelease(audioClip);
    }
}
