/*
 * Turns an FFmpeg stream's codec parameters into an audio track. buildStream reads the rate,
 * channel count and sample format, and picks a channel layout that can depend on the source's MIME
 * type. It then attaches codec-specific extradata through the builder's extension types. A stream
 * with no sample rate or no channels produces no track.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.content.MimeType;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.jni.BytePointer;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.metadata2.DataBuffer;
import de.lanteno.media.av.metadata2.DataChunk;
import de.lanteno.media.av.metadata2.SizedBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioStreamReader extends MediaStreamReader {

    AudioStreamReader(InputSource2 input, AVFormatContext formatCtx, AVStream st, StreamIndex streamIndex) {
        super(input, formatCtx, st, streamIndex);
    }

    @Override
    Track buildStream() {

        int sampleRate = codecParameters.sample_rate();
        int numChannels = codecParameters.ch_layout().nb_channels();

        Track stream = null;
        // A zero rate or channel count returns null rather than throwing, so there is no track for
        // such a stream.
        if (sampleRate == 0 || numChannels == 0) {
            // Pointless to go further
            return null;
        }

        AudioStreamBuilder builder = new AudioStreamBuilder();

        populateBuilder(builder);

        // fromValue maps FFmpeg's raw format code to its enum, which is then converted to the
        // pipeline's sample format.
        AVSampleFormat value = AVSampleFormat.fromValue(codecParameters.format());
        builder.setSampleRate(sampleRate);
        builder.setSampleFormat(value.toSampleFormat());
        MediaFormat inputChannelLayout = channelLayoutFor(numChannels);
        // A count that channelLayoutFor cannot map fails here with IllegalStateException naming
        // the stream index and the channel count.
        Preconditions.checkState(inputChannelLayout != null, "Could not determine channel layout for stream #%s, num channels = %s", streamIndex, numChannels);
        builder.setChannelLayout(inputChannelLayout);

        applyExtradata(builder, codecParameters, codec, codecTag);

        builder.setFramesPerPacket(codecParameters.frame_size());
        builder.setSampleSize(codecParameters.bits_per_coded_sample());
        builder.setLanguage(AVDictionary.avDictToMap(this.stream.metadata()).get("language"));
        stream = builder.buildAudioStream();

        return stream;
    }

    /**
     * Picks a discrete layout for QuickTime sources with 4 or 6 channels and for any count above
     * 7; otherwise it maps 1 to 7 channels onto fixed layouts and returns null for anything else.
     * As && binds tighter than ||, counts above 7 get a discrete layout whatever the MIME type.
     */
    private MediaFormat channelLayoutFor(int numChannels) {
        ChannelLayout2 result = null;
        MimeType contentType = null;
        // A failure reading the content type is logged and treated as unknown, so the fixed
        // layouts then apply for 7 or fewer channels.
        try {
            if(source instanceof ChannelSource) {
                contentType = ((ChannelSource) source).getMimeType();
            }
        } catch (RuntimeException e) {
            log.debug("Could not get content type", e);
        }
        if(MimeType.quicktime.equals(contentType) && ArrayUtils.contains(new int[] {4, 6}, numChannels) || numChannels > 7) {
            return ChannelLayoutSet.ofDiscrete(numChannels);
        } else {
            result = switch (numChannels) {
                case 1 -> ChannelLayout2.MONO_1_0;
                case 2 -> ChannelLayout2.STEREO_2_0;
                case 3 -> ChannelLayout2.STEREO_2_1;
                case 4 -> ChannelLayout2.SURROUND_4_0;
                case 5 -> ChannelLayout2.SURROUND_5_0;
                case 6 -> ChannelLayout2.SURROUND_5_1;
                case 7 -> ChannelLayout2.SURROUND_6_1;
                default -> null;
            };
        }
        return result;
    }

    /**
     * Branches are tried in order, so an mp4a tag wins over the codec checks and only the first
     * match attaches extradata. Each branch copies the native bytes into a Java array, and its
     * supplier wraps that array in a fresh ByteBuffer on every call, giving each reader its own
     * position.
     */
    private static void applyExtradata(AudioStreamBuilder builder, AVCodecParameters codecParameters, Codec2 codec, FourCC packetCodec) {
        if (FourCC.fromString("mp4a").equals(packetCodec)) {
            int size = codecParameters.extradata_size();
            de.lanteno.jni.BytePointer p = codecParameters.extradata();
            // With null extradata the mp4a and ALAC branches attach nothing and do not fall
            // through to the generic branch.
            if (p != null) {
                ByteBuffer buffer = ByteBuffer.wrap(p.getBytes2(new byte[size]));
                builder.putExtensionType(DataChunk.class, (DataChunk) () -> ByteBuffer.wrap(buffer.array()));
            }

        } else if (codec != null && codec.equals(Codec2.ALAC)) {
            int size = codecParameters.extradata_size();
            BytePointer p = codecParameters.extradata();
            if (p != null) {
                ByteBuffer buffer = ByteBuffer.wrap(p.getBytes2(new byte[size]));
                builder.putExtensionType(DataBuffer.class, (DataBuffer) () -> ByteBuffer.wrap(buffer.array()));
            }
        } else if (codec != null && (codec.equals(Codec2.WMA1) || codec.equals(Codec2.WMA_PRO) || codec.equals(Codec2.WMA2))) {
            SizedBuffer p = createCodecInfo(codecParameters);
            builder.putExtensionType(SizedBuffer.class, p);
        } else if (codecParameters.extradata() != null) {

            log.debug("Found unknown audio extradata");
            int size = codecParameters.extradata_size();
            byte[] buffer = codecParameters.extradata().getBytes2(new byte[size]);
            builder.putExtensionType(DataProvider.class, (DataProvider) () -> ByteBuffer.wrap(buffer));
        }
    }

    /**
     * Packs WMA setup data: getData returns the extradata bytes, getOffset their length,
     * getCapacity the block alignment and getLimit the bit rate. Ints.checkedCast throws
     * IllegalArgumentException when the bit rate does not fit in an int.
     */
    private static SizedBuffer createCodecInfo(AVCodecParameters codecParameters) {

        int size = codecParameters.extradata_size();
        ByteBuffer buffer = ByteBuffer.wrap(codecParameters.extradata().getBytes2(new byte[size]));

        int blockSize = codecParameters.block_align();
        long bitRate = codecParameters.bit_rate();

        return new SizedBuffer() {

            @Override
            public int getOffset() {
                return size;
            }

            @Override
            public ByteBuffer getData() {
                return ByteBuffer.wrap(buffer.array());
            }

            @Override
            public int getCapacity() {
                return blockSize;
            }

            @Override
            public int getLimit() {
                return Ints.checkedCast(bitRate);
            }
        };

    }
}
