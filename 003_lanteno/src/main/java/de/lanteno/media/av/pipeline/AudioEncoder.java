/*
 * Encodes one selected audio track to AAC through a native AudioConverter, and each produce() call
 * emits one compressed packet. prepare() builds the converter, the output track and the input
 * callback. produce() asks the converter for a single packet, and the converter then calls the
 * callback, which pulls upstream frames and passes their raw bytes to native code. The callback
 * hands frames of unselected tracks and cancel signals to offerBuffer, and produce() drains
 * pollOutput before encoding again. Once the callback sees end of stream, produce() only forwards
 * the remaining upstream frames until the EOS for the output track.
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
import de.lanteno.apple.frameworks.audiotoolbox.AudioConverterError;
import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.apple.frameworks.audiotoolbox.MagicCookie;
import de.lanteno.apple.frameworks.coreaudio.AudioBuffer;
import de.lanteno.apple.frameworks.coreaudio.AudioBufferList;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatIds;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamPacketDescription;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.format.AudioFormats;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.metadata2.DataBuffer;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.mpeg4.descriptor.DescriptorFactory;
import de.lanteno.media.mpeg4.descriptor.EsDescriptor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoder extends PipelineElement {

    private AudioConverter converter;
    private AudioToolbox.AudioConverterComplexInputDataProc inputDataProc;
    private AudioStreamBasicDescription outputFormat;
    private Picture outputStream;
    private Attribute2<Integer> outputBitrate;
    private Picture inputStream;
    /**
     * Set by the callback when upstream reaches end of stream and read by produce(), which then
     * switches to forwarding mode until reset().
     */
    private AtomicBoolean inputEnded = new AtomicBoolean(false);
    /**
     * Running timestamp in ticks of the input sample rate. INVALID makes the callback take it from
     * the first input frame it uses.
     */
    private RationalTime pts = RationalTime.INVALID;
    /**
     * Capacity in bytes of the native memory that each produce() call gives the converter for one
     * output packet.
     */
    private static final int BUFFER_SIZE = 32768;
    /**
     * True until the first packet is emitted. It gates the callback's fallback pts and the
     * one-time trim duration.
     */
    private AtomicBoolean firstPacket = new AtomicBoolean(true);

    public AudioEncoder() {
        // A value of zero or less leaves the converter's default bit rate in place, because
        // prepare() only applies positive values.
        outputBitrate = Attributes2.create("outputBitrate", 0, false, int.class, this);
    }

    public Attribute2<Integer> getOutputBitrate() {
        return outputBitrate;
    }

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected void prepare() {
        StreamConfigurator streamView = getStreamView();
        ImmutableList<Track> tracks = getFilteredStreams();
        // Exactly one filtered track is required. Zero or several tracks fail here with
        // IllegalArgumentException.
        Preconditions.checkArgument(tracks.size() == 1, "Only a single input stream supported, choose streamSelector() accordingly");
        Track t = tracks.get(0);
        Preconditions.checkArgument(t instanceof Picture, "Only audio streams supported");
        inputStream = (Picture) t;
        // The start pts is expressed in samples, so packets can later be advanced by sample
        // counts. For example, a start of 1 s becomes 48000 ticks at 48 kHz.
        pts = t.getStartPts().rescale(inputStream.getSampleRate());
        AudioStreamBasicDescription inputFormat = AudioFormats.toDescription(inputStream);
        converter = AudioConverter.create(inputFormat, createConverterFormat(inputFormat));
        if (outputBitrate.getValue() > 0) {
            converter.setBitRate(outputBitrate.getValue());
        }
        // This local holds the converter's input format, not its output format. The callback below
        // reads it, so bytesPerPacket there is the size of a raw input packet.
        AudioStreamBasicDescription outputFormat = converter.getInputFormat();
        this.outputFormat = converter.getOutputFormat();

        inputDataProc = new AudioToolbox.AudioConverterComplexInputDataProc() {

            // Frame whose buffer the converter is reading. The native data pointer points into it,
            // so it is kept until the next callback and released at the start of that call.
            MediaBuffer frame;

            @Override
            public int callback(Pointer inAudioConverter, IntByReference ioNumberDataPackets,
                         AudioBufferList ioData, PointerByReference outDataPacketDescription,
                         Pointer inUserData) {
                try {
                    if (frame != null) {
                        frame.release();
                    }
                    frame = null;
                    while (frame == null) {
                        frame = findUpstream().pullFrame();
                        // A selected frame that is not a cancel signal leaves the loop with frame
                        // still set. Any other frame is handed to offerBuffer for output, and the
                        // pull repeats.
                        if (!FlowControl.isCancel(frame) && getStreamFilter().getValue().apply(frame.getMetadata(Track.class))) {
                            continue;
                        }
                        if (!offerBuffer(frame)) {
                            ioNumberDataPackets.setValue(0);
                            log.error("buffer queue overflow");
                            return AudioConverterError.kAudioConverterErr_UnspecifiedError.getCode();
                        }
                        frame = null;
                    }
                    // Reporting zero packets with no data tells the converter that input is
                    // exhausted. inputEnded then switches produce() to its draining branch.
                    if (FlowControl.isEos(frame)) {
                        ioNumberDataPackets.setValue(0);
                        ioData.mBuffers[0].mData = null;
                        ioData.mBuffers[0].mDataByteSize = 0;
                        inputEnded.compareAndSet(false, true);
                        return 0;
                    }
                    // The timestamp is taken from this frame only before the first packet, and
                    // only if the start pts from prepare() was invalid.
                    if (firstPacket.get() && pts.isInvalid()) {
                        pts = frame.getPts().rescale(((Picture) t).getSampleRate());
                    }

                    int bytesPerPacket = outputFormat.mBytesPerPacket;
                    int dataSize = frame.getBuffer(0).limit();
                    // The count is in whole input packets. For example, 4096 bytes at 4 bytes per
                    // packet gives 1024.
                    ioNumberDataPackets.setValue(dataSize / bytesPerPacket);
                    // Native pointer straight into the frame's buffer, which JNA requires to be a
                    // direct buffer. The bytes are not copied.
                    ioData.mBuffers[0].mData = Native.getDirectBufferPointer(frame.getBuffer(0));
                    ioData.mBuffers[0].mDataByteSize = dataSize;
                    ioData.mBuffers[0].mNumberChannels = outputFormat.mChannelsPerFrame;
                    return 0;
                } catch (Exception e) {
                    log.error("AudioConverterComplexInputDataProc failed", e);
                }
                // Reached only after an exception. It reports no data and returns a nonzero status
                // for this fill.
                ioNumberDataPackets.setValue(0);
                ioData.mBuffers[0].mData = null;
                ioData.mBuffers[0].mDataByteSize = 0;
                return -1;
            }
        };
        outputStream = createOutputStream(t);
        streamView.mapStream(t, outputStream);
    }

    private Picture createOutputStream(Track t) {
        AudioStreamBuilder builder = new AudioStreamBuilder();
        ((AudioStreamBuilder) builder.copyFromStream(t).setCodec(Codec2.AAC)).setSampleFormat((SampleFormat) null);
        // Bit rate, frames per packet and format ID are read back from the converter, so they
        // match what it actually uses.
        builder.setBitRate((long) converter.getBitRate());
        builder.setFramesPerPacket(outputFormat.mFramesPerPacket);
        builder.setFourCC(FourCC.fromInt(outputFormat.mFormatID));
        final DataBuffer formatDataBuffer = createFormatData();
        builder.setMetadata(DataBuffer.class, formatDataBuffer);
        return builder.buildAudioStream();
    }

    private DataBuffer createFormatData() {
        MagicCookie audioConverterPropertyMagicCookie = converter.getMagicCookie();
        // The magic cookie is parsed as an ES descriptor, and only its decoder-specific info is
        // kept as the track's format data.
        byte[] cookie = audioConverterPropertyMagicCookie.data.getByteArray(0, audioConverterPropertyMagicCookie.size);
        DescriptorFactory factory = new DescriptorFactory();
        final EsDescriptor esdsPropertyParsed = (EsDescriptor) factory.createDescriptor(ByteBuffer.wrap(cookie));
        byte[] esData = esdsPropertyParsed.getDecoderConfig().getDecoderSpecificInfo().getData();
        // Each call wraps the same byte array in a new ByteBuffer, so readers never share position
        // or limit.
        return () -> ByteBuffer.wrap(esData);
    }

    private AudioStreamBasicDescription createConverterFormat(AudioStreamBasicDescription inputFormat) {
        AudioStreamBasicDescription outputFormat = new AudioStreamBasicDescription();
        // Zero size fields leave packet and frame sizes for the converter to fill in for the
        // compressed format. Only channel count, sample rate and format ID are fixed here.
        outputFormat.mBitsPerChannel = 0;
        outputFormat.mBytesPerFrame = 0;
        outputFormat.mBytesPerPacket = 0;
        outputFormat.mChannelsPerFrame = inputFormat.mChannelsPerFrame;
        outputFormat.mFormatFlags = 0;
        outputFormat.mFormatID = AudioFormatIds.MPEG4_AAC;

        outputFormat.mSampleRate = inputFormat.mSampleRate;
        // write() copies the Java fields into the structure's native memory before the structure
        // is passed to the converter.
        outputFormat.write();
        return outputFormat;
    }

    private AudioBufferList createBufferList(Pointer ptr, int numChannels) {
        AudioBufferList list = new AudioBufferList();
        list.mBuffers[0] = new AudioBuffer();
        list.mNumberBuffers = 1;
        list.mBuffers[0].mNumberChannels = numChannels;
        list.mBuffers[0].mDataByteSize = BUFFER_SIZE;
        list.mBuffers[0].mData = ptr;
        // Pushes the single buffer entry, sized BUFFER_SIZE, to native memory so the converter
        // sees the capacity and pointer.
        list.write();
        return list;
    }

    @Override
    public void dispose() {
        // converter is null when prepare() never ran.
        if (converter != null) {
            converter.dispose();
        }
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer frame = pollOutput();
        if (frame != null) {
            return frame;
        }
        // After input has ended, unselected frames still pass through. For the selected track only
        // EOS is accepted, and it is replaced by an EOS for the encoded track.
        if (inputEnded.get()) {
            frame = findUpstream().pullFrame();
            if (!getStreamFilter().getValue().apply(frame.getMetadata(Track.class))) {
                return frame;
            } else if (frame.getMetadata(FlowControl.class) == FlowControl.EOS) {
                return FlowControl.createEos(outputStream);
            }
            throw new IllegalStateException("stream " + inputStream + " already terminated. Expected EOS");
        }
        Memory memory = new Memory(BUFFER_SIZE);
        AudioBufferList list = createBufferList(memory, inputStream.getChannelLayout().getChannelCount());
        // Asks the converter for exactly one packet per call.
        IntByReference outNumPackets = new IntByReference(1);
        AudioStreamPacketDescription outputPacketDesc = null;

        int bytesPerPacket = outputFormat.mBytesPerPacket;
        // Compressed output reports 0 bytes per packet because its packets vary in size, so a
        // packet description is supplied. Any fixed packet size is rejected at the end.
        if (bytesPerPacket == 0) {
            AudioStreamPacketDescription pd = new AudioStreamPacketDescription();
            AudioStreamPacketDescription[] pdarray = (AudioStreamPacketDescription[]) pd.toArray(1);
            for (int i = 0; i < 1; i++) {
                pdarray[i] = new AudioStreamPacketDescription();
            }
            outputPacketDesc = pdarray[0];
            int status = converter.fillComplexBuffer(inputDataProc, null, outNumPackets, list, outputPacketDesc.getPointer());
            // read() refreshes the Java fields from native memory, so mDataByteSize now holds the
            // size the converter actually wrote.
            list.read();
            if (status == 0) {
                return FlowControl.createEos(outputStream);
            }
            ByteBuffer bb = list.mBuffers[0].mData.getByteBuffer(0, list.mBuffers[0].mDataByteSize);
            MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(bb);
            builder.setMetadata(Track.class, outputStream);
            // Each AAC packet covers 1024 samples, and pts is advanced before stamping. With a
            // start of 0, the first packet carries 1024 ticks, about 21.3 ms at 48 kHz.
            pts = pts.plusTicks(1024L);
            RationalTime framePts = pts.rescale(outputStream.getTimeBase());
            builder.setPts(framePts);
            PacketBuilder source = new PacketBuilder();
            source.setPts(framePts);
            source.setDts(framePts);
            // The duration is the same 1024 samples, rescaled into the output track's time base.
            source.setDuration(RationalTime.of(1024L, outputStream.getSampleRate()).rescale(outputStream.getTimeBase()));
            Source aSource = source.build();
            builder.setMetadata(Source.class, aSource);
            AudioFrameBuilder audio = new AudioFrameBuilder();
            // The frame holds one packet, and its size is the byte count the converter wrote.
            audio.setNumSamples(1L);
            audio.setSampleSizes(new long[]{list.mBuffers[0].mDataByteSize});
            // Only the first packet gets a trim duration, taken from the converter's leading
            // priming frames. For example, 2112 frames at 48 kHz trims 44 ms.
            if (firstPacket.getAndSet(false)) {
                AudioConverter.PrimeInfo trimLength = converter.getPrimeInfo();
                audio.setTrimDuration(RationalTime.of(trimLength.leadingFrames, outputStream.getSampleRate()));
            }
            builder.setMetadata(TimeBase2.class, audio.build());
            return builder.create();
        }
        throw new IllegalStateException("Unsupported number of bytes per packet: " + bytesPerPacket);
    }

    @Override
    public void reset() {
        firstPacket.set(true);
        inputEnded.set(false);
        converter.reset();
        // INVALID lets the callback take the timestamp from the next frame, because the start pts
        // from prepare() is not recomputed.
        pts = RationalTime.INVALID;
        super.reset();
    }
}
