/*
 * Reads a clip file and produces timed packets for one video stream and, if the container has one,
 * an audio stream. Video packets hold a single byte, and the frame number travels in the pts. The
 * video stream carries the Clip as an extension, which GpuVideoDecoder unwraps for the real
 * decoding. Audio packets hold PCM decoded straight from the clip, about one video frame's worth
 * each. Video and audio keep separate positions. A seek is stored as a pending frame number and
 * applied at the next produce call.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.content.ByteSource;
import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.red.Clip;
import de.lanteno.red.LoadStatus;

import java.io.File;
import java.nio.ByteBuffer;

public class RedClipSource extends AVElement implements PipelineNode {
    private Clip clip;
    private RedContainer container;
    /**
     * Counted in frames, that is in ticks of the video time base, while audioPosition counts
     * samples.
     */
    private long videoPosition;
    private long audioPosition;
    /**
     * -1 means no seek is pending. seek is not synchronized, so the field is volatile to make its
     * write visible to produce.
     */
    private volatile long pendingSeek;
    private VideoStream videoStream;
    private AudioStream audioStream;

    private RedClipSource(ByteSource src) {
        videoPosition = 0;
        audioPosition = 0;
        pendingSeek = -1;
        // Only file-system nodes are accepted, because the clip is opened from an absolute path.
        Preconditions.checkArgument(src instanceof FsNode);
        File file = FileUtils.fromResource((FsNode) src);
        this.clip = Clip.open(file.getAbsolutePath());
        LoadStatus status = clip.getStatus();
        // The clip is released before throwing, so a failed load does not keep the native handle
        // open.
        if (LoadStatus.LSClipLoaded != status) {
            clip = Clip.safeRelease(clip);
            throw new IllegalStateException(String.format("Failed to load clip: %s", status));
        }
        this.container = new RedContainer(file, clip);
    }

    @Override protected void linkSelectors() {
        StreamGraph view = getStreamView();
        videoStream = container.getMainVideoStream();
        // Each stream reaches the output only if the configured filter accepts it.
        if (getFilters().getValue().apply(videoStream)) {
            view.addStream(videoStream);
        }
        audioStream = container.getMainAudioStream();
        // Audio is optional; a container without it yields null here, and the code checks for that
        // before every use.
        if (null != audioStream) {
            if (getFilters().getValue().apply(audioStream)) {
                view.addStream(audioStream);
            }
        }
    }

    public static RedClipSource create(ByteSource source) {
        return new RedClipSource(source);
    }

    @Override public MediaContainer getDescriptor() {
        return container;
    }

    @Override public void seek(TimeValue pos) {
        Preconditions.checkNotNull(pos);
        // The seek target is turned into video ticks. For example, if the time base is 1/24, a 2 s
        // target becomes frame 48.
        pendingSeek = pos.convertTo(container.getMainVideoStream().getTimeBase()).ticks;
    }

    @Override public void queueFor(Stream2 stream) { }
    @Override public void removeStream2(Stream2 stream) { }

    @Override public boolean containsStream(Stream2 stream) {
        return null != stream && (stream.equals(audioStream) || stream.equals(videoStream));
    }

    @Override
    protected synchronized MediaBuffer produce() {
        if (-1 != pendingSeek) {
            videoPosition = pendingSeek;
            if (null != audioStream) {
                // Audio follows the video frame. Frame 48 at 24 fps is 2 s, which becomes sample
                // 96000 at 48000 Hz.
                audioPosition = TimeValue.ofRate(videoPosition, videoStream.getFrameRate()).convertTo(audioStream.getTimeBase()).ticks;
            }
            pendingSeek = -1;
        }

        // Each call serves one output stream, chosen by the scratch helper.
        Stream2 stream = getScratch().setStreams(getOutputStreams()).nextStream();
        MediaType mediaType = stream.getMediaType();

        if (MediaType.VIDEO == mediaType) {
            // A released clip also ends the stream, so produce after dispose returns end of
            // stream.
            if (null == clip
                    || videoPosition >= clip.videoFrameCount()) {
                return FlowControl.eos(videoStream);
            }
            TimeValue pts = TimeValue.of(videoPosition, videoStream.getTimeBase());
            TimeValue duration = TimeValue.ofRate(1, videoStream.getFrameRate());

            MediaBufferBuilder buffer = new MediaBufferBuilder();
            buffer.setMetadata(Stream2.class, videoStream);
            buffer.setPts(pts);
            buffer.setDuration(duration);
            buffer.setMetadata(FlowControl.class, FlowControl.DATA);
            buffer.setBuffers(ByteBuffer.wrap(new byte[] {0}));
            PacketBuilder packet = new PacketBuilder();
            packet.setDts(pts);
            packet.setPts(pts);
            packet.setDuration(duration);
            packet.setKeyFrame(true);
            packet.setOffset(-1);
            buffer.setMetadata(Sample.class, packet.build());
            // One frame per call.
            videoPosition++;
            return buffer.create();
        } else if (null != audioStream
                && MediaType.AUDIO == mediaType) {
            int outputChannels = audioStream.getChannelLayout().getChannelCount();
            // For the 32-bit format that RedContainer declares, this gives 4 bytes per sample.
            int bytesPerSample = audioStream.getSampleFormat().getBitWidth() / 8;

            if (null == clip
                    || audioPosition >= clip.audioSampleCount()) {
                return FlowControl.eos(audioStream);
            }
            TimeValue pts = TimeValue.of(audioPosition, audioStream.getTimeBase());
            MediaBufferBuilder buffer = new MediaBufferBuilder();
            buffer.setMetadata(Stream2.class, audioStream);
            buffer.setPts(pts);

            // Samples in one video frame. At 48000 Hz and 24 fps this is 2000.
            long audioSamplesPerFrame = TimeValue.ofRate(1, videoStream.getFrameRate()).convertTo(audioStream.getTimeBase()).ticks;
            // rounded up to a multiple of 512 bytes
            long outputBufferSize = (((audioSamplesPerFrame * outputChannels * bytesPerSample) + 511) / 512) * 512;

            // The buffer is 512-byte aligned; the callback set below frees it.
            BytePointer out = STDLib.alignedMalloc(outputBufferSize, 512L).asBytePointer();

            // The duration is the nominal frame length, even when fewer samples are decoded near
            // the end of the clip.
            TimeValue duration = TimeValue.of(audioSamplesPerFrame, audioStream.getTimeBase());
            // decodeAudio's result is scaled by channels and bytes per sample, so this value is a
            // byte count. It limits the ByteBuffer to the bytes that were actually written.
            long samplesDecoded = clip.decodeAudio(audioPosition, audioSamplesPerFrame, out, outputBufferSize) * outputChannels * bytesPerSample;

            buffer.setMetadata(FlowControl.class, FlowControl.DATA);
            buffer.setBuffers(out.asByteBuffer(samplesDecoded));
            buffer.setFlags(() -> STDLib.alignedFree(out));
            buffer.setDuration(duration);
            PacketBuilder packet = new PacketBuilder();
            packet.setDts(pts);
            packet.setPts(pts);
            packet.setDuration(duration);
            packet.setKeyFrame(true);
            packet.setOffset(-1);
            buffer.setMetadata(Sample.class, packet.build());
            // Dividing the byte count back gives the number of samples actually decoded, which is
            // how far the position advances.
            audioPosition += samplesDecoded / (outputChannels * bytesPerSample);
            return buffer.create();
        }
        // Reached for a stream that is neither video nor a present audio stream.
        throw new IllegalStateException("Unsupported stream: " + stream);
    }

    /**
     * Rewinds both positions to the start of the clip.
     */
    @Override public synchronized void reset() {
        videoPosition = 0;
        audioPosition = 0;
        super.reset();
    }

    @Override public synchronized void dispose() {
        clip = Clip.safeRelease(clip);
    }
}
