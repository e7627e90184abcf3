/*
 * Turns a PCM audio stream with a discrete channel layout into a mono stream carrying one selected
 * channel. configure checks the incoming stream and builds the mono stream description. process
 * then makes one output buffer per input buffer. Planar data reuses the channel's own plane.
 * Interleaved data is copied into natively allocated memory that the output buffer frees.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.DiscreteChannelLayout;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;

import java.nio.ByteBuffer;

/**
 * Filter that extracts a single channel of a discrete audio stream into
 * a mono stream.
 */
public class DiscreteToMonoFilter extends BaseFilter {
    
    /**
     * The mono stream built in configure and attached as metadata to every output buffer.
     */
    private AudioStream inputStream;
    /**
     * The stream passed to configure; its sample format, bit depth and channel layout drive
     * process.
     */
    private AudioStream outputStream;
    private ChannelLayout channelLayout;
    /**
     * Starts at 0. It is volatile so a change made by setChannel on another thread is seen by the
     * next process call.
     */
    private volatile int channel;
    
    public void setChannel(int channel) {
        // configure must run first, because the range check needs the channel count.
        Preconditions.checkState(channelLayout != null, "DiscreteToMono filter has not been configured");
        Preconditions.checkArgument(channel >= 0 && channel < channelLayout.getChannelCount(), "Illegal channel: %s", channel);
        this.channel = channel;
    }
    
    public int getChannel() {
        return channel;
    }
    
    @Override public StageResult configure(Stream2 stream) {
        Preconditions.checkArgument(stream instanceof AudioStream, "Audio input stream required but was %s", stream);
        outputStream = (AudioStream)stream;
        Preconditions.checkArgument(outputStream.getStreamCodec().isPcm(), "PCM input stream codec required but was %s", outputStream.getStreamCodec());
        channelLayout = outputStream.getChannelLayout();
        Preconditions.checkArgument(channelLayout instanceof DiscreteChannelLayout && channelLayout.getChannelTypes().get(0) == ChannelType.DISCRETE,
                "Discrete input channel layout required but was %s", channelLayout);
        // The mono description is copied from the incoming stream, with only the channel layout
        // replaced.
        AudioStreamBuilder streamBuilder = new AudioStreamBuilder();
        streamBuilder.fromStream(outputStream);
        streamBuilder.setChannelLayout(ChannelLayouts.MONO_1_0);
        inputStream = streamBuilder.buildAudioStream();
        return StageResult.of(inputStream, FrameFilter.Action.APPLY);
    }
    
    @Override public MediaBuffer process(MediaBuffer buffer) {
        // In planar format each channel has its own buffer, so the selected one is used directly
        // with no copy.
        boolean planar = outputStream.getSampleFormat().isPlanar();
        ByteBuffer output = planar ? buffer.getBuffers()[channel] : extractChannel(buffer.getBuffer(0), channel, channelLayout.getChannelCount(), outputStream.getStreamCodec().getBitDepth());
        MediaBufferBuilder builder = new MediaBufferBuilder();
        builder.setPts(buffer.getPts());
        builder.setDuration(buffer.getDuration());
        builder.setMetadata(Stream2.class, inputStream);
        builder.setBuffers(output);
        if (planar) {
            builder.setFlags(buffer::release); // output shares the planar buffer, so keep the source buffer alive
            buffer.retain();
        } else {
            // The interleaved copy was allocated by calloc in extractChannel, so releasing the
            // output frees it.
            builder.setFlags(() -> {
                STDLib.free(Pointer.fromByteBuffer(output));
            });
        }
        return builder.create();
    }
    
    private static ByteBuffer extractChannel(ByteBuffer input, int channel, int channelCount, int bitsPerSample) {
        Preconditions.checkArgument(bitsPerSample % 8 == 0, "Unsupported bits per sample: %s", bitsPerSample);
        // Example: 16-bit stereo, channel 1. bytesPerSample is 2 and the output is half the input.
        // At i=0 the source offset is 1×2 + 0×2 = 2, and at i=2 it is 2 + 4 = 6, so every second
        // sample is taken.
        int bytesPerSample = bitsPerSample/8;
        byte[] inputArray = new byte[input.limit()];
        // flip sets the input back to position 0 after the full read.
        input.get(inputArray).flip();
        byte[] outputArray = new byte[inputArray.length / channelCount];
        for (int i = 0; i < outputArray.length; i += bytesPerSample) {
            System.arraycopy(inputArray, channel*bytesPerSample + i*channelCount, outputArray, i, bytesPerSample);
        }
        // The bytes go into zeroed native memory, flipped so the output reads from its start.
        return STDLib.calloc(1, outputArray.length).asByteBuffer(outputArray.length).put(outputArray).flip();
    }
    
}
