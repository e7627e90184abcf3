/*
 * Encodes a single PCM audio stream to AAC as one pipeline element, using the Core Audio
 * AudioConverter through JNA. linkSelectors must run first. It checks the input, creates the
 * converter, fixes the output format and puts an AAC output stream in place of the input stream in
 * the StreamGraph. That stream's DataProvider carries decoder configuration taken from the
 * converter's magic cookie. Each produce call asks the converter for one AAC packet, and the
 * converter pulls PCM through AacConversionProcessor, which reads upstream buffers. Once upstream
 * EOS has reached the converter, the shared finished flag is set and produce only relays buffers
 * or returns EOS.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.audiotoolbox.AudioConverter;
import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.apple.frameworks.audiotoolbox.AudioConverterProperty;
import de.lanteno.apple.frameworks.coreaudio.AudioBuffer;
import de.lanteno.apple.frameworks.coreaudio.AudioBufferList;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatId;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamPacketDescription;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.format.AudioFormatConverter;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.mpeg4.descriptor.DescriptorFactory;
import de.lanteno.media.mpeg4.descriptor.EsDescriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACEncoder extends AVElement {

    /**
     * Created in linkSelectors and released in dispose; the other methods assume linkSelectors has
     * already run.
     */
    private AudioConverter converter;
    private AudioToolbox.AudioConverterComplexInputDataProc inputProc;
    /**
     * Output format as reported back by the converter. produce requires its mBytesPerPacket to be
     * 0, and queueFor copies its frames per packet and format ID.
     */
    private AudioStreamBasicDescription streamDescription;
    private AudioStream outStream;
    /**
     * Requested bitrate. The default 0 keeps the converter's own bitrate, because linkSelectors
     * applies only values above 0.
     */
    private Attribute2<Integer> outputBitrate;
    private AudioStream inStream;

    /**
     * Set by the input callback when it hands the filtered stream's EOS to the converter; after
     * that produce no longer calls the converter.
     */
    AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Running position in input-sample units; produce adds 1024 for each packet before converting
     * it to the output time base.
     */
    TimeValue timebase = TimeValue.INVALID;

    /**
     * Byte capacity of the output buffer allocated for each produce call, 32 KiB.
     */
    private static final int BUFFER_SIZE = 1024 * 32;

    /**
     * Stays true until the first packet is built, so only that packet carries the priming trim.
     */
    AtomicBoolean firstPacket = new AtomicBoolean(true);

    public AACEncoder() {
        outputBitrate = AttributeFactory.create("outputBitrate", 0, false, int.class, this);
    }

    public Attribute2<Integer> getDescriptor() {
        return outputBitrate;
    }

    final Logger logger6 = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected void linkSelectors() {
        StreamGraph pipeline = getStreamView();
        ImmutableList<Stream2> inStreams = filteredStreams();
        // Exactly one stream must pass the element's filters; zero or several streams fail here
        // with IllegalArgumentException.
        Preconditions.checkArgument(inStreams.size() == 1, "Only a single input stream supported, choose streamSelector() accordingly");
        Stream2 stream = inStreams.get(0);
        Preconditions.checkArgument(stream instanceof AudioStream, "Only audio streams supported");
        inStream = (AudioStream) stream;
        // Starts the packet counter from the stream's duration, expressed in sample-rate units.
        timebase = stream.getDuration().convertTo(inStream.getSampleRate());
        AudioStreamBasicDescription inFormat = AudioFormatConverter.toAudioDescription(inStream);
        converter = AudioConverter.create(inFormat, makeOutputFormat(inFormat));
        if (outputBitrate.getValue() > 0) {
            converter.setBitRate(outputBitrate.getValue());
        }
        AudioStreamBasicDescription currentInFormat = this.converter.getInputFormat();
        // Must be set before queueFor, which reads frames per packet and format ID from it.
        streamDescription = converter.getOutputFormat();
        inputProc = new AacConversionProcessor(stream, currentInFormat);
        // queueFor also reads the converter's bitrate and magic cookie, so it has to come after
        // converter setup.
        outStream = queueFor(stream);
        // The AAC stream takes over the input stream's ID and replaces that stream's operation in
        // the graph.
        pipeline.applyStream(stream, outStream);
    }

    private AudioStream queueFor(Stream2 inStream) {
        AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();
        ((AudioStreamBuilder) audioStreamBuilder.fromAudioStream(inStream)
                .setCodec(Codec2.AAC))
                .setSampleFormat((SampleFormat) null);
        audioStreamBuilder.setBitRate((long) converter.getBitRate());
        audioStreamBuilder.setNumFramesPerPacket(streamDescription.mFramesPerPacket);
        audioStreamBuilder.setFourCC(FourCC.of(streamDescription.mFormatID));
        DataProvider src = previousElement();
        audioStreamBuilder.addExtensionType(DataProvider.class, src);
        return audioStreamBuilder.buildAudioStream();
    }

    /**
     * Parses the converter's magic cookie as an MPEG-4 ES descriptor and keeps only the
     * decoder-specific info bytes. The returned provider wraps that same array in a new ByteBuffer
     * on each call, so each reader gets its own position.
     */
    private DataProvider previousElement() {
        AudioConverterProperty magicCookie = converter.getMagicCookie();
        Pointer data = magicCookie.data;
        int size = magicCookie.size;
        byte[] bytes = data.getByteArray(0, size);

        final byte[] ascBytes = ((EsDescriptor) new DescriptorFactory().createDescriptor(ByteBuffer.wrap(bytes)))
                .getDecoderConfig().getDecoderSpecificInfo().getData();
        return () ->
                ByteBuffer.wrap(ascBytes);
    }

    /**
     * Leaves the sizes and flags at 0 for the converter to fill in for AAC and keeps the input's
     * channel count and sample rate. write() copies the fields into native memory before the
     * converter reads them.
     */
    private AudioStreamBasicDescription makeOutputFormat(AudioStreamBasicDescription inFormat) {
        AudioStreamBasicDescription outputFormat = new AudioStreamBasicDescription();
        outputFormat.mBitsPerChannel = 0;
        outputFormat.mBytesPerFrame = 0;
        outputFormat.mBytesPerPacket = 0;
        outputFormat.mChannelsPerFrame = inFormat.mChannelsPerFrame;
        outputFormat.mFormatFlags = 0;
        outputFormat.mFormatID = AudioFormatId.MPEG4_AAC;
        outputFormat.mSampleRate = inFormat.mSampleRate;
        outputFormat.write();
        return outputFormat;
    }

    /**
     * @param intData  memory of {@link #BUFFER_SIZE} bytes to place the data into
     * @param channels number of channels
     * @return a list with a single buffer backed by <code>intData</code>
     */
    private AudioBufferList createBufferList(Pointer intData, int channels) {
        // mDataByteSize starts at the full capacity; the converter lowers it to the number of
        // bytes it actually wrote, which produce reads back after the call.
        AudioBufferList bufferList = new AudioBufferList();
        bufferList.mBuffers[0] = new AudioBuffer();
        bufferList.mNumberBuffers = 1;
        int sampleSize = channels;
        bufferList.mBuffers[0].mNumberChannels = sampleSize;
        bufferList.mBuffers[0].mDataByteSize = BUFFER_SIZE;
        bufferList.mBuffers[0].mData = intData;
        bufferList.write();
        return bufferList;
    }

    @Override
    public void dispose() {
        if (converter != null) converter.dispose();
    }

    @Override
    protected MediaBuffer produce() {
        // Buffers already queued for this element are returned before any conversion takes place.
        MediaBuffer output = pollBuffer();
        if (output != null) {
            return output;
        }
        // After EOS has reached the converter, buffers of streams outside the filter pass through
        // unchanged. The filtered stream's EOS becomes EOS of the AAC stream, and any other buffer
        // of that stream throws.
        if (finished.get()) {
            MediaBuffer mbo = findUpstream().getBuffer();
            if (!getFilters().getValue().apply(mbo.getMetadata(Stream2.class))) {
                return mbo;
            } else {
                FlowControl fc = mbo.getMetadata(FlowControl.class);
                if (fc == FlowControl.EOS) {
                    return FlowControl.eos(outStream);
                }
                throw new IllegalStateException("stream " + inStream + " already terminated. Expected EOS");
            }
        }
        // New native memory is allocated on every call, because the packet's ByteBuffer built
        // below is a view of this memory, not a copy.
        Pointer intData = new Memory(BUFFER_SIZE);
        AudioBufferList inOutputData = createBufferList(intData, inStream.getChannelLayout().getChannelCount());
        // Requests one output packet; the converter may overwrite this with the count it actually
        // produced.
        IntByReference ioOutputDataPackets = new IntByReference(1);
        int dataForOutputOfPacketSize = streamDescription.mBytesPerPacket;
        // Only variable-size packets, reported as 0 bytes per packet, are handled; any constant
        // packet size throws below.
        if (dataForOutputOfPacketSize == 0) {
            AudioStreamPacketDescription[] outPacketDescriptions = (AudioStreamPacketDescription[]) new AudioStreamPacketDescription().toArray(1);
            for (int i = 0; i < 1; i++) {
                outPacketDescriptions[i] = new AudioStreamPacketDescription();
            }
            int result = converter.fillComplexBuffer(inputProc, null, ioOutputDataPackets, inOutputData, outPacketDescriptions[0].getPointer());
            // read() pulls the converter's updates, such as the written mDataByteSize, back into
            // the Java fields.
            inOutputData.read();
            // A result of 0 is treated as end of stream and answered with EOS of the AAC stream.
            if (result == 0) {
                return FlowControl.eos(outStream);
            } else {
                ByteBuffer buffer = inOutputData.mBuffers[0].mData.getByteBuffer(0, inOutputData.mBuffers[0].mDataByteSize);
                MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffer);
                builder.setMetadata(Stream2.class, outStream);
                // The counter advances before it is used, so the first packet's pts is the start
                // value plus 1024.
                timebase = timebase.plus(1024);
                TimeValue ptsVal = timebase.convertTo(outStream.getTimeBase());
                builder.setPts(ptsVal);
                PacketBuilder packetBuilder = new PacketBuilder();
                packetBuilder.setDts(ptsVal);
                packetBuilder.setPts(ptsVal);
                // Duration of 1024 frames, converted to the output time base; at 48000 Hz that is
                // 1024/48000 s, about 21.3 ms.
                packetBuilder.setDuration(TimeValue.ofRational(1024, outStream.getSampleRate()).convertTo(outStream.getTimeBase()));
                Sample sample = packetBuilder.build();
                builder.setMetadata(Sample.class, sample);
                AudioFrameBuilder chunkIndexBuilder = new AudioFrameBuilder();
                chunkIndexBuilder.setNumSamples(1L);
                chunkIndexBuilder.setSampleSizes(new long[]{inOutputData.mBuffers[0].mDataByteSize});
                // getAndSet lets only the first packet after construction or reset carry the trim.
                // For example, 2048 leading frames at 48000 Hz trim 2048/48000 s, about 42.7 ms.
                if (firstPacket.getAndSet(false)) {
                    chunkIndexBuilder.setTrimDuration(TimeValue.ofRational(converter.getPrimeInfo().leadingFrames, outStream.getSampleRate()));
                }
                builder.setMetadata(ChunkIndex.class, chunkIndexBuilder.build());
                return builder.create();
            }
        } else {
            throw new IllegalStateException("Unsupported number of bytes per packet: " + dataForOutputOfPacketSize);
        }
    }

    @Override
    public void reset() {
        // Restores the start state: the next packet carries the trim again and the converter's
        // internal state is cleared.
        firstPacket.set(true);
        finished.set(false);
        converter.reset();
        timebase = TimeValue.INVALID;
        super.reset();
    }

    // Feeds the converter with the next input buffers taken from upstream.
    private class AacConversionProcessor implements AudioToolbox.AudioConverterComplexInputDataProc {
        private final Stream2 stream;
        /**
         * The converter's input format; its mBytesPerPacket turns buffer sizes into packet counts.
         */
        private final AudioStreamBasicDescription format;

        public AacConversionProcessor(Stream2 inStream, AudioStreamBasicDescription format) {
            this.stream = inStream;
            this.format = format;
        }

        /**
         * Called by the converter from inside fillComplexBuffer each time it needs more input.
         */
        @Override
        public int invoke(Pointer anAudioConverter, IntByReference ioNumberDataPackets,
                          AudioBufferList inData,
                          PointerByReference outDataPacketDescription,
                          Pointer inUserData) {
            boolean empty = true;
            ioNumberDataPackets.setValue(0);
            boolean eos = false;
            List<ByteBuffer> packets = new ArrayList<>();

            // Every branch clears empty, so each call takes exactly one buffer from upstream.
            while (empty) {
                MediaBuffer inBuffer = AACEncoder.this.findUpstream().getBuffer();
                // The end of the encoded stream arrives as its EOS buffer.
                if (inBuffer.getMetadata(FlowControl.class) == FlowControl.EOS
                        && getFilters().getValue().apply(inBuffer.getMetadata(Stream2.class))) {
                    inBuffer = null;
                    logger6.trace("recevied EOS...");
                    eos = true;
                    // On EOS the converter is given a single empty buffer with no data.
                    inData.mNumberBuffers = 1;
                    inData.mBuffers[0] = new AudioBuffer();
                    inData.mBuffers[0].mDataByteSize = 0;
                    inData.mBuffers[0].mNumberChannels = 1;
                    inData.mBuffers[0].mData = Pointer.NULL;
                    inData.write();
                    empty = false;
                }
                if (inBuffer != null) {
                    // A buffer from a stream outside the filter ends the loop without adding data,
                    // so the call reports zero packets.
                    if (!getFilters().getValue().apply(inBuffer.getMetadata(Stream2.class))) {
                        empty = false;
                    } else {
                        ByteBuffer[] buffers = inBuffer.getBuffers();
                        for (ByteBuffer buffer : buffers) {
                            packets.add(buffer);
                        }
                        empty = false;
                    }
                }
            }
            // EOS with no pending data sets finished and returns 0, which ends the conversion.
            if (eos && packets.size() == 0) {
                finished.set(true);
                return 0;
            }
            inData.mNumberBuffers = packets.size();
            // Any invocation after the EOS return fails here.
            if (finished.get()) {
                throw new IllegalStateException("Called after EOS received...");
            }

            int currentPacket = 0;
            for (ByteBuffer buffer : packets) {
                inData.mBuffers[currentPacket] = new AudioBuffer();
                int inNumberOfChannels = ((AudioStream) stream).getChannelLayout().getChannelCount();
                inData.mBuffers[currentPacket].mNumberChannels = inNumberOfChannels;
                // Each buffer is passed from its base address with its full capacity as the byte
                // size, regardless of position or limit.
                inData.mBuffers[currentPacket].mDataByteSize = buffer.capacity();
                Pointer data = Native.getDirectBufferPointer(buffer.duplicate());
                inData.mBuffers[currentPacket].mData = data;
                // Auto-write keeps later field changes in sync with native memory; write() pushes
                // the current values now.
                inData.setAutoWrite(true);
                inData.write();
                currentPacket++;
            }
            // The packet count comes from the first buffer only. For example, 4096 bytes of 16-bit
            // stereo PCM at 4 bytes per packet gives 1024 packets.
            ioNumberDataPackets.setValue(packets.isEmpty() ? 0 : packets.get(0).capacity() / format.mBytesPerPacket);
            return 1;
        }
    }
}
