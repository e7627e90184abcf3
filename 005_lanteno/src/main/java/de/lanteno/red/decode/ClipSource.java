/*
 * Turns an opened RED clip into a pipeline source with no inputs of its own: it emits one
 * placeholder video packet per frame and blocks of decoded audio. The constructor opens the clip
 * and hands it to ClipStreams, which supplies the metadata and the video and audio streams that
 * createStreams registers. nextFrame serves one output per call, chosen by nextOutputIndex, and
 * advances either a frame counter or a sample counter. A pending seek recorded by seek is applied
 * at the start of that call. reset rewinds both counters and dispose releases the clip.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.content.ByteSource;
import de.lanteno.content.Content;
import de.lanteno.content.file.ContentFiles;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PipelineSource;
import de.lanteno.media.av.pipeline.StreamList;
import de.lanteno.media.av.pipeline.buffer.BufferType;
import de.lanteno.media.av.stream.AudioParams;
import de.lanteno.media.av.stream.MediaInfo;
import de.lanteno.media.av.stream.PacketInfo;
import de.lanteno.media.av.stream.Stream;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.stream.builder.PacketInfoBuilder;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.red.Clip;
import de.lanteno.red.LoadStatus;

import java.io.File;
import java.nio.ByteBuffer;

public class ClipSource extends PipelineSource implements PipelineNode
{
    /**
     * Native clip handle. It is not final because dispose and the failed-load path replace it with
     * the return of Clip.release, and nextFrame checks it for null.
     */
    private Clip clip;
    private final ClipStreams streams;
    /**
     * Next video frame number and next audio sample to emit. Both start at 0 and change only
     * inside synchronized methods.
     */
    private long videoFrame = 0;
    private long audioSample = 0;

    /**
     * A frame number of {@code -1} indicates "no target".
     */
    private volatile long seekTarget = -1;

    /**
     * Set by createStreams. The audio field stays null when ClipStreams reports no audio stream,
     * and nextFrame and hasInput allow for that.
     */
    private VideoStream videoStream;
    private AudioParams audioStream;

    private ClipSource(ByteSource source)
    {
        // Only Content sources can be mapped to a file, and the clip is opened by absolute path.
        Preconditions.checkArgument(source instanceof Content);
        final File input = ContentFiles.toFile((Content) source);
        this.clip = Clip.open(input.getAbsolutePath());
        if (clip.getStatus() != LoadStatus.LSClipLoaded)
        {
            // The status is read before the release because release replaces the clip reference.
            // Releasing on failure keeps the native handle from outliving the thrown exception.
            final LoadStatus status = clip.getStatus();
            clip = Clip.release(clip);
            throw new IllegalStateException(String.format("Failed to load clip: %s", status));
        }

        this.streams = new ClipStreams(input, clip);
    }

    @Override
    protected void createStreams()
    {
        StreamList p = getStreams();

        this.videoStream = this.streams.getVideoStream();
        // Streams rejected by the filter are not added to the output list, so nextFrame is never
        // asked for them.
        if (getStreamFilter().getValue().apply(this.videoStream))
        {
            p.add(this.videoStream);
        }

        this.audioStream = this.streams.getAudioStream();
        if (this.audioStream != null && getStreamFilter().getValue().apply(this.audioStream))
        {
            p.add(this.audioStream);
        }
    }

    public static ClipSource create(ByteSource source)
    {
        return new ClipSource(source);
    }

    @Override
    public MediaInfo getMetadata()
    {
        return this.streams;
    }

    @Override
    public void seek(MediaValue target)
    {
        Preconditions.checkNotNull(target);
        // The target is stored in the video stream's time base and only recorded here. The
        // synchronized nextFrame applies it, so seek does not wait for a frame in progress, and
        // the volatile field makes the value visible to that thread.
        this.seekTarget = target.rescale(this.streams.getVideoStream().getTimeBase()).value;
    }

    /**
     * This source does not have any inputs.
     */
    @Override
    public void addInput(Stream stream)
    {
        // no op
    }

    @Override
    public void removeInput(Stream stream)
    {
        // no op
    }

    @Override
    public boolean hasInput(Stream stream)
    {
        // Reports whether the stream is one this source produces, not whether it is an input. A
        // null stream gives false.
        return stream != null && (stream.equals(this.audioStream) ||
                                  stream.equals(this.videoStream));
    }

    @Override
    protected synchronized Buffer nextFrame()
    {
        // check if we need to update video and audio positions
        if (this.seekTarget != -1)
        {
            // The audio position is derived from the video frame so both streams restart together.
            // For example, frame 48 in a 1/24 frame time base rescales to sample 96000 in a
            // 1/48000 audio time base. Setting the target back to -1 makes each seek apply once.
            this.videoFrame = this.seekTarget;
            if (this.audioStream != null)
            {
                this.audioSample = MediaValue.of(this.videoFrame, this.videoStream.getFrameTimeBase())
                                             .rescale(this.audioStream.getTimeBase()).value;
            }
            this.seekTarget = -1;
        }

        // The base class decides which output is served next, so successive calls move between
        // streams as it chooses.
        Stream stream = getOutputs().get(nextOutputIndex()).getStream();
        MediaType type = stream.getMediaType();
        if (MediaType.VIDEO == type)
        {
            // A null clip (after dispose), or a frame number at or past the clip's frame count,
            // ends the video stream.
            if (this.clip != null && this.videoFrame < this.clip.getVideoFrameCount())
            {
                final MediaValue timestamp = MediaValue.of(this.videoFrame, this.videoStream.getTimeBase());
                final MediaValue duration = MediaValue.of(1, this.videoStream.getFrameTimeBase());
                BufferBuilder b = new BufferBuilder();
                b.setAttachment(Stream.class, this.videoStream);
                b.setTimestamp(timestamp);
                b.setDuration(duration);
                b.setAttachment(BufferType.class, BufferType.DATA);
                // We can use some dummy data here
                b.setData(ByteBuffer.wrap(new byte[]{0}));

                PacketInfoBuilder packetInfo = new PacketInfoBuilder();
                packetInfo.setPresentationTimestamp(timestamp);
                packetInfo.setDecodeTimestamp(timestamp);
                packetInfo.setDuration(duration);
                // Every packet is a key frame with no byte position, since frames are addressed by
                // number alone.
                packetInfo.setKeyFrame(true);
                packetInfo.setPosition(-1L);
                b.setAttachment(PacketInfo.class, packetInfo.build());
                this.videoFrame++;
                return b.build();
            }
            else
            {
                return BufferType.endOfStream(this.videoStream);
            }
        }
        else if (this.audioStream != null && MediaType.AUDIO == type)
        {
            int channels = this.audioStream.getChannelLayout().getChannelCount();
            int bytesPerSample = this.audioStream.getSampleFormat().getBitsPerSample() / 8;
            if (this.clip != null && this.audioSample < this.clip.getAudioSampleCount())
            {
                final MediaValue timestamp = MediaValue.of(this.audioSample, this.audioStream.getTimeBase());
                BufferBuilder b = new BufferBuilder();
                b.setAttachment(Stream.class, this.audioStream);
                b.setTimestamp(timestamp);

                // One audio block covers one video frame. With a 1/24 frame time base and a
                // 1/48000 audio time base, numSamples is 2000.
                long numSamples = MediaValue.of(1, this.videoStream.getFrameTimeBase())
                                            .rescale(this.audioStream.getTimeBase()).value;
                // The byte count is rounded up to a multiple of 512. For example, 2000 samples × 2
                // channels × 3 bytes = 12000, (12000 + 511) / 512 = 24, and 24 × 512 = 12288. The
                // division by 8 above assumes whole-byte sample sizes.
                long bytes = ((((numSamples * channels * bytesPerSample /* requires byte alignment */) + 511) / 512) * 512);
                // let Red write directly into the buffer
                final BytePointer data = STDLib.alignedMalloc(bytes, 512).asBytePointer();
                final MediaValue duration = MediaValue.of(numSamples, this.audioStream.getTimeBase());
                // The result is treated as a per-channel sample count. It becomes the byte length
                // of the buffer view and is then divided back into the position step, so the
                // position advances by what was decoded rather than by numSamples.
                long bytesRead = this.clip.decodeAudio(this.audioSample, numSamples, data, bytes);
                bytesRead *= (channels * bytesPerSample);

                b.setAttachment(BufferType.class, BufferType.DATA);
                b.setData(data.asByteBuffer(bytesRead));
                // The aligned block belongs to the built buffer and is freed only when that buffer
                // is released.
                b.setReleaseHandler(() -> STDLib.alignedFree(data));
                b.setDuration(duration);

                PacketInfoBuilder packetInfo = new PacketInfoBuilder();
                packetInfo.setPresentationTimestamp(timestamp);
                packetInfo.setDecodeTimestamp(timestamp);
                packetInfo.setDuration(duration);
                packetInfo.setKeyFrame(true);
                packetInfo.setPosition(-1L);
                b.setAttachment(PacketInfo.class, packetInfo.build());

                this.audioSample += bytesRead / (channels * bytesPerSample);
                return b.build();
            }
            else
            {
                return BufferType.endOfStream(this.audioStream);
            }
        }
        throw new IllegalStateException("Unsupported stream: " + stream);
    }

    @Override
    public synchronized void reset()
    {
        // seekTarget is left untouched, so a seek issued before reset still takes effect on the
        // next frame.
        this.videoFrame = 0;
        this.audioSample = 0;
        super.reset();
    }

    @Override
    public synchronized void dispose()
    {
        this.clip = Clip.release(this.clip);
    }
}
