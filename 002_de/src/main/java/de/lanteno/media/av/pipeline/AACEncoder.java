/*
 * Encodes one PCM audio track to AAC with an AudioToolbox AudioConverter, pulling input on demand.
 * onStart checks the single audio input, builds the converter and the encoded track description,
 * and registers the track transform. produceBuffer asks the converter for one packet at a time,
 * and the converter pulls raw input through the input callback, which reads upstream buffers. The
 * callback and produceBuffer share eosSeen and timeCursor: the callback records end of stream and
 * chunk timestamps, and produceBuffer advances the cursor for each packet. reset clears that
 * shared state and the converter, and dispose frees the converter.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.audiotoolbox.AudioConverter;
import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.apple.frameworks.audiotoolbox.MagicCookie;
import de.lanteno.apple.frameworks.coreaudio.AudioBuffer;
import de.lanteno.apple.frameworks.coreaudio.AudioBufferList;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatIDs;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamPacketDescription;
import de.lanteno.media.parser.descriptor.Descriptor;
import de.lanteno.media.parser.descriptor.DescriptorParser;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.info.extension.CodecConfig;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.info.builder.TimingInfoBuilder;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.util.AudioFormats;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACEncoder extends AbstractAVElement {

    /**
     * Created in onStart and null until then, which dispose checks.
     */
    private AudioConverter converter;
    /**
     * Called by the converter during fillComplexBuffer to pull input; built in onStart because it
     * captures the local input format.
     */
    private AudioToolbox.AudioConverterComplexInputDataProc converterInputProc;
    private AudioStreamBasicDescription inputFormat;
    private AudioTrack encodedStream;
    private Attribute2<Integer> bitrate;
    private AudioTrack inputStream;
    /**
     * Native copy of the latest input chunk, held in a field so that garbage collection does not
     * free the JNA Memory while the converter still reads from it.
     */
    private Memory inputData;
    private AudioStreamPacketDescription[] inputPacketDescriptions;
    /**
     * Set by the input callback when upstream reaches end of stream; produceBuffer reads it to
     * stop encoding and pass the end marker on.
     */
    AtomicBoolean eosSeen = new AtomicBoolean(false);
    /**
     * Timestamp of the last emitted packet; each chunk read resets it to that chunk's pts, and
     * each packet adds 1024 ticks.
     */
    Timestamp2 timeCursor = Timestamp2.UNDEFINED;

    /**
     * Byte capacity of the native output block handed to the converter for each packet.
     */
    private static final int BUFFER_SIZE = 32768;

    public AACEncoder() {
        // Defaults to 0, which keeps the converter's own bitrate (see onStart).
        bitrate = AttributeFactory.create("outputBitrate", 0, false, int.class, this);
    }

    public Attribute2<Integer> getBitrate() {
        return bitrate;
    }

    /**
     * True until the first packet is built, so only that packet carries the converter's leading
     * priming frames as its time.
     */
    AtomicBoolean firstPacket = new AtomicBoolean(true);

    final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected void onStart() {
        StreamGraph graph = getElementStreams();
        ImmutableList<MediaTrack> mediaTracks = (ImmutableList<MediaTrack>) selectedElements();
        // Exactly one selected track is accepted; any other count fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(mediaTracks.size() == 1, "Only a single input stream supported, choose streamSelector() accordingly");

        MediaTrack stream = mediaTracks.get(0);
        Preconditions.checkArgument(stream instanceof AudioTrack, "Only audio streams supported");
        this.inputStream = (AudioTrack) stream;
        // Initial value only; the input callback overwrites it with the pts of each chunk it
        // reads.
        this.timeCursor = stream.getDuration().rescale(inputStream.getMetadata());

        AudioStreamBasicDescription inFormat = AudioFormats.toAudioStreamDescription(inputStream);
        AudioStreamBasicDescription outFormat = createOutputFormat(inFormat);
        converter = AudioConverter.create(inFormat, outFormat);

        // A bitrate of 0 or less leaves the converter's default in place.
        if(bitrate.get() > 0) {
            converter.setBitRate(bitrate.get());
        }

        AudioStreamBasicDescription actualOutputFormat = converter.getOutputFormat();

        // Read back from the converter so the encoded track is described by the format the
        // converter reports.
        this.inputFormat = converter.getInputFormat();

        converterInputProc = new AudioToolbox.AudioConverterComplexInputDataProc() {
            @Override
            public int apply(Pointer inAudioConverter, IntByReference ioNumberDataPackets, Pointer ioData, PointerByReference outDataPacketDescription, Pointer inUserData) {

                // With no buffer list to fill, report success without consuming upstream data.
                if(ioData == null){
                    return 0;
                }
                AudioBufferList outData = new AudioBufferList(ioData);
                int buffersFilled = 0;
                // One upstream chunk is consumed per call, into mBuffers[buffersFilled]; it may
                // hold several packets.
                while (buffersFilled < 1) {


                    // This runs inside fillComplexBuffer, so each produceBuffer call is what
                    // drives reads from upstream.
                    MediaBuffer chunk = findUpstream().nextBuffer();

                    // End of stream: flag it for produceBuffer and tell the converter no more
                    // input is coming.
                    if(FlowControl.isEos(chunk)){
                        eosSeen.set(true);
                        chunk.release();
                        return notEnoughData(buffersFilled, ioNumberDataPackets);
                    }

                    // Only the chunk's first ByteBuffer is passed on, and the byte count is its
                    // limit.
                    outData.mBuffers[buffersFilled].mDataByteSize = chunk.getBuffers()[0].limit();


                    byte[] memBlockData = new byte[ outData.mBuffers[buffersFilled].mDataByteSize];
                    chunk.getBuffers()[0].get(memBlockData);
                    // Copied into fresh native memory because the converter reads through a raw
                    // pointer; the previous block is released to the garbage collector.
                    inputData = new Memory(memBlockData.length);
                    inputData.write(0, memBlockData, 0, memBlockData.length);
                    outData.mBuffers[buffersFilled].mData = inputData;

                    // The converter asks for packet descriptions only when it needs them; an array
                    // sized to the requested packet count is allocated and its first entry handed
                    // back.
                    if(outDataPacketDescription != null) {
                        inputPacketDescriptions = (AudioStreamPacketDescription[]) new AudioStreamPacketDescription().toArray(ioNumberDataPackets.getValue());
                        outDataPacketDescription.setPointer(inputPacketDescriptions[buffersFilled].getPointer());
                        inputPacketDescriptions[buffersFilled].write();
                    }

                    if(buffersFilled == 0){
                        // buffersFilled is 0 on the loop's single pass, so every chunk read resets
                        // timeCursor to that chunk's pts.
                        timeCursor = chunk.get(Sample.class).getPts();
                    }

                    chunk.release();
                    buffersFilled++;
                }

                // For constant-size input the packet count is bytes divided by bytes per packet.
                // For example, 4096 bytes of 16-bit stereo at 4 bytes per packet gives 1024
                // packets. Otherwise the count is one per chunk.
                ioNumberDataPackets.setValue(inFormat.mBytesPerPacket > 0 ? outData.mBuffers[0].mDataByteSize / inFormat.mBytesPerPacket : buffersFilled);
                // Pushes the updated mData and mDataByteSize values to native memory for the converter.
                outData.write();
                return 0;
            }

            // Called at end of stream. With nothing filled, it reports zero packets and returns -1
            // so the converter stops pulling; with data filled, it reports that count and returns
            // 0.
            private int notEnoughData(int buffersFilled, IntByReference ioNumberDataPackets) {

                if(buffersFilled == 0){

                    ioNumberDataPackets.setValue(0);
                    return -1;
                }else{
                    ioNumberDataPackets.setValue(buffersFilled);
                    return 0;
                }
            }

        };
        // Built after the converter exists because the bitrate and codec config are read from it.
        encodedStream = createEncodedStream(stream);
        // Registers the encoded track in the stream graph as the replacement for the input track.
        graph.applyTransform(stream, encodedStream);

    }

    /**
     * Copies the input track's properties, then switches the codec to AAC, clears the PCM sample
     * format, takes the bitrate the converter reports and attaches the codec configuration.
     */
    private AudioTrack createEncodedStream(MediaTrack stream) {

        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.from(stream).setCodec(Codec.AAC).setSampleFormat(null);
        builder.setBitrate(converter.getBitRate());
        builder.setFramesPerPacket(inputFormat.mFramesPerPacket);
        builder.setFourCc(FourCC.of(inputFormat.mFormatID));

        CodecConfig magicCookie = buildCodecConfig();
        builder.putExtension(CodecConfig.class, magicCookie);

        return builder.build();
    }

    /**
     * Reads the converter's magic cookie, parses it as a descriptor and unwraps three nested
     * payloads, keeping the innermost bytes as the codec configuration.
     */
    private CodecConfig buildCodecConfig() {

        MagicCookie magicCookie = converter.getMagicCookie();
        byte[] cookieData = magicCookie.data.getByteArray(0, magicCookie.size);
        byte[] configData = ((Descriptor) new DescriptorParser().parse(ByteBuffer.wrap(cookieData))).getPayload().getPayload().getPayload();

        return new ByteArrayPayload(this, configData);
    }

    /**
     * Zero sizes and flags leave the packet layout of the compressed output to the converter; only
     * channel count and sample rate carry over. write pushes the fields to native memory before
     * the converter reads them.
     */
    private AudioStreamBasicDescription createOutputFormat(AudioStreamBasicDescription inFormat) {
        AudioStreamBasicDescription format = new AudioStreamBasicDescription();
        format.mBitsPerChannel = 0;
        format.mBytesPerFrame = 0;
        format.mBytesPerPacket = 0;
        format.mChannelsPerFrame = inFormat.mChannelsPerFrame;
        format.mFormatFlags = 0;
        format.mFormatID = AudioFormatIDs.AAC;
        format.mSampleRate = inFormat.mSampleRate;
        format.write();
        return format;
    }



    /**
     * Describes the native output block as a single buffer; mDataByteSize starts at full capacity,
     * and the converter replaces it with the byte count written.
     */
    private AudioBufferList createBufferList(Pointer buffer, int channels) {
        AudioBufferList inData = new AudioBufferList();
        inData.mBuffers[0] = new AudioBuffer();
        inData.mNumberBuffers = 1;
        inData.mBuffers[0].mNumberChannels = channels;
        inData.mBuffers[0].mDataByteSize = BUFFER_SIZE;
        inData.mBuffers[0].mData = buffer;
        inData.write();
        return inData;
    }

    @Override
    public void dispose() {
        // converter is still null if onStart never ran.
        if(converter != null) {
            converter.dispose();
        }
    }

    /**
     * Returns queued buffers first. Once end of stream is seen, it forwards the upstream end
     * marker; otherwise it asks the converter for one AAC packet and wraps it with its timing
     * metadata.
     */
    @Override
    protected MediaBuffer produceBuffer() {

        MediaBuffer availableBuffer = pollBuffer();
        if(availableBuffer != null){
            return availableBuffer;
        }

        // After end of stream, buffers of tracks this element does not select pass through
        // unchanged. A selected track must deliver the EOS marker next, or an
        // IllegalStateException is thrown.
        if(eosSeen.get()){
            MediaBuffer eos = findUpstream().nextBuffer();
            if (!getPredicate().get().apply(eos.get(MediaTrack.class))) {
                return eos;

            }

            FlowControl flowControl = eos.get(FlowControl.class);
            if (flowControl == FlowControl.EOS) {
                return FlowControl.createEos(encodedStream);
            }else{
                throw new IllegalStateException("stream " + inputStream + " already terminated. Expected EOS");
            }
        }

        // A fresh native block for each packet; the ByteBuffer taken from it below is a view of
        // that same memory.
        AudioBufferList outData = createBufferList(new Memory(BUFFER_SIZE), inputStream.getChannelLayout().getChannelCount());

        // One AAC packet per call.
        int numPacketsRequested = 1;
        IntByReference ioOutputDataPacketSize = new IntByReference(numPacketsRequested);

        AudioStreamPacketDescription[] remotePacketDescriptions = null;
        if(inputFormat.mBytesPerPacket == 0) {
            remotePacketDescriptions = (AudioStreamPacketDescription[]) new AudioStreamPacketDescription().toArray(numPacketsRequested);
            for(int i = 0; i < numPacketsRequested; i++){
                remotePacketDescriptions[i] = new AudioStreamPacketDescription();
            }
        }
        int result = converter.fillComplexBuffer(converterInputProc, null, ioOutputDataPacketSize, outData, remotePacketDescriptions == null ? null : remotePacketDescriptions[0].getPointer());
        // Copies the byte count the converter wrote back into the Java structure.
        outData.read();

        if (result != 0) {

            //produce new buffer
            ByteBuffer buf = outData.mBuffers[0].mData.getByteBuffer(0, outData.mBuffers[0].mDataByteSize);
            MediaBufferBuilder memBlock = new MediaBufferBuilder().setBuffers(buf);
            memBlock.setMetadata(MediaTrack.class, encodedStream);
            // Each packet advances the cursor by 1024 ticks, the AAC frame length in samples. pts
            // then adds the encoded track's start time, and dts equals pts.
            timeCursor = timeCursor.addTicks(1024);
            Timestamp2 pts = timeCursor.plus(encodedStream.getStartTime());
            memBlock.setPts(pts);

            PacketBuilder sample = new PacketBuilder();
            sample.setPts(pts);
            sample.setDts(pts);
            sample.setDuration(Timestamp2.ofTicksIn(1024, encodedStream.getMetadata()));

            memBlock.setMetadata(Sample.class, sample.build() );

            TimingInfoBuilder timingInfo = new TimingInfoBuilder();
            timingInfo.setRate(1);
            // The single offset is the packet's byte size.
            timingInfo.setOffsets(new long[]{outData.mBuffers[0].mDataByteSize} );

            // Only the first packet after start or reset gets a time equal to the converter's
            // leading priming frames.
            if(firstPacket.getAndSet(false)) {
                timingInfo.setTime(Timestamp2.ofTicksIn(converter.getPrimeInfo().leadingFrames, encodedStream.getMetadata()));
            }
            memBlock.setMetadata(TimingInfo.class, timingInfo.build() );

            return memBlock.build();

        } else {
            return FlowControl.createEos(encodedStream);
        }
    }

    @Override
    public void reset() {
        // Re-arms priming-time tagging and clears the EOS flag and the cursor before the converter
        // starts again.
        firstPacket.set(true);
        eosSeen.set(false);
        converter.reset();
        timeCursor = Timestamp2.UNDEFINED;
        super.reset();
    }

}
