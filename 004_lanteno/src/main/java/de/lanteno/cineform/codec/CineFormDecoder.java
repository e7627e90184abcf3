/*
 * Decodes CineForm compressed frames into raw video frames through the native CFHD decoder.
 * configure must run first and only once: it opens the native decoder and metadata handles and
 * builds the raw output stream description. The first process call prepares the decoder from that
 * first sample and caches the row pitch and image size. Every call then decodes into a pooled
 * buffer that goes back to the pool when the output frame is released, and dispose closes both
 * native handles.
 */
package de.lanteno.cineform.codec;

import com.google.common.base.Preconditions;

import de.lanteno.cineform.CFHDDecoder;
import de.lanteno.cineform.CFHDMetadata;
import de.lanteno.cineform.CFHD_DecodedResolution;
import de.lanteno.cineform.CFHD_MetadataTrack;
import de.lanteno.cineform.CFHD_PixelFormat;
import de.lanteno.cineform.CFHD_SampleInfoTag;
import de.lanteno.cineform.CFHD_Stereo3DType;
import de.lanteno.cineform.CFHD_VideoSelect;
import de.lanteno.cineform.DecoderOutput;
import de.lanteno.cineform.MetadataTag;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAllocator;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseDecoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.PictureType;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.VideoFrameInfo;
import de.lanteno.media.av.stream.builder.FrameInfoBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.memory.BufferPool;

import java.nio.ByteBuffer;

public class CineFormDecoder extends BaseDecoder
{
    private CFHDDecoder.CFHD_DecoderRef decoderRef;
    private CFHDMetadata.CFHD_MetadataRef metadataRef;
    private BufferPool bufferPool;
    private DecoderOutput decoder;
    private PixelFormat pixelFormat;
    private MediaStream inputStream;
    /**
     * Byte size of one decoded image, as computed by getImageSize, and the size passed to
     * bufferPool.acquire for every output buffer.
     */
    private long decodedBufferId;
    /**
     * Row pitch in bytes of the decoded image, used both as the pitch for decodeSample and as the
     * single line size of output frames.
     */
    private int frameSize;

    public CineFormDecoder()
    {
        super(NativeAllocator.get(), PixelFormat.BGRA, ColorRange.FULL);
    }

    @Override
    public DecodeResult configure(StreamInfo inputStream) {
        // A second call is rejected with IllegalStateException before any native handle is opened.
        Preconditions.checkState(this.inputStream == null, "Must only be called once");
        Preconditions.checkArgument(inputStream instanceof MediaStream,
                                    "Unsupported input stream " + inputStream.getClass().getName());

        // The pool and target pixel format come from the base class parameters. The pixel format
        // must have a CFHD counterpart, or the first process call fails its null check.
        this.bufferPool = (BufferPool) bufferPoolParameter().get();
        this.pixelFormat = (PixelFormat) pixelFormatParameter().get();
        this.decoderRef = CFHDDecoder.openDecoder();
        this.metadataRef = CFHDMetadata.openMetadata();

        // The output description copies the input stream, then switches it to uncompressed video
        // in the configured pixel format, with no fourCC, a bit rate of -1, no packet offsets and
        // none of the input's attributes.
        ParamsBuilder builder = new ParamsBuilder();
        builder.from(inputStream);
        builder.pixelFormat((PixelFormat) pixelFormatParameter().get());
        builder.format(MediaFormats.RAW_VIDEO);
        builder.fourCC((FourCC) null);
        builder.bitRate(-1L);
        builder.offsets(new long[0]);
        for (Object extra : builder.attributeTypes()) {
            builder.removeAttribute((Class) extra);
        }

        this.inputStream = builder.build();
        return DecodeResult.of(this.inputStream, DecodeMode.APPLY, DecodeQuality.STANDARD);
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {
        // Decoding happens synchronously within each call, so a null end-of-stream frame has
        // nothing to flush and yields null.
        if (frame == null) {
            return null;
        }

        ByteBuffer inputBuffer = frame.buffer(0);
        BytePointer inputPtr = Pointer.fromByteBuffer(inputBuffer);
        long inputSize = inputBuffer.limit();
        // Decoder setup waits for the first frame because prepareToDecode is given the compressed
        // sample itself. Later frames reuse the resulting output, pitch and image size.
        if (this.decoder == null) {
            CFHD_PixelFormat cfhdPixelFormat = CFHD_PixelFormat.fromPixelFormat(this.pixelFormat);
            Preconditions.checkNotNull(cfhdPixelFormat, "No matching cfhd pixelformat for " + this.pixelFormat);
            this.decoder = CFHDDecoder.prepareToDecode(this.decoderRef, 0, 0,
                                                     cfhdPixelFormat.value(),
                                                     CFHD_DecodedResolution.CFHD_DECODED_RESOLUTION_FULL.value(),
                                                     0, inputPtr, inputSize);

            this.frameSize = CFHDDecoder.getImagePitch(this.decoder.width, this.decoder.pixelFormat);
            int channels = CFHDDecoder.getSampleInfo(this.decoderRef, Pointer.fromByteBuffer(inputBuffer), inputBuffer.limit(),
                                                               CFHD_SampleInfoTag.CFHD_SAMPLE_INFO_CHANNELS.value());

            // A channel count of two or more is rejected with IllegalArgumentException.
            Preconditions.checkArgument(channels < 2, "Cineform 3D currently unsupported");
            // The buffer size uses the prepared decoder's width but the stream description's
            // height.
            this.decodedBufferId = CFHDDecoder.getImageSize(this.decoder.width, this.inputStream.height(),
                                                                   this.decoder.pixelFormat,
                                                                   CFHD_VideoSelect.VIDEO_SELECT_DEFAULT.value(),
                                                                   CFHD_Stereo3DType.STEREO3D_TYPE_DEFAULT.value());

            // Metadata settings
            CFHDMetadata.initSample(this.metadataRef, CFHD_MetadataTrack.METADATATYPE_ORIGINAL.value(), Pointer.fromByteBuffer(inputBuffer), inputBuffer.limit());
            // After initSample has loaded the sample's original metadata track, the default
            // process path and a CPU max of 0 are set as active metadata on the decoder.
            CFHDDecoder.setActiveMetadata(this.decoderRef, this.metadataRef, MetadataTag.TAG_PROCESS_PATH.value(), CFHDMetadata.DEFAULT_PROCESS_PATH);
            CFHDDecoder.setActiveMetadata(this.decoderRef, this.metadataRef, MetadataTag.TAG_CPU_MAX.value(), 0);
        }

        // Each call takes a fresh pool buffer, and only the onRelease hook below returns it, so
        // every output frame has to be released.
        final ByteBuffer buffer = this.bufferPool.acquire(this.decodedBufferId);
        CFHDDecoder.decodeSample(this.decoderRef, Pointer.fromByteBuffer(inputBuffer),
                                 inputBuffer.limit(), Pointer.fromByteBuffer(buffer),
                                 this.frameSize);

        MediaBufferBuilder builder = new MediaBufferBuilder();
        builder.buffer(buffer);
        builder.onRelease(() -> this.bufferPool.release(buffer));
        builder.attribute(StreamInfo.class, this.inputStream);
        FrameInfoBuilder infoBuilder = new FrameInfoBuilder();
        infoBuilder.width(this.inputStream.width());
        infoBuilder.height(this.inputStream.height());
        infoBuilder.frameRate(this.inputStream.frameRate());
        infoBuilder.pixelFormat(this.inputStream.pixelFormat());
        infoBuilder.lineSizes(new int[]{this.frameSize});
        infoBuilder.keyFrame(true);
        infoBuilder.pictureType(PictureType.I);
        infoBuilder.pts(frame.pts());
        builder.attribute(VideoFrameInfo.class, infoBuilder.build());
        return builder.build();
    }

    @Override
    public void dispose() {
        // Only the handles from configure are closed here. Pooled buffers still held by output
        // frames go back through their own release hooks.
        CFHDDecoder.closeDecoder(this.decoderRef);
        CFHDMetadata.closeMetadata(this.metadataRef);
    }
}
