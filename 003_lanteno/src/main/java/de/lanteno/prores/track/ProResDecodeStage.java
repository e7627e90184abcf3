/*
 * Pipeline filter that decodes ProRes frames into raw video through the native ProRes decoder.
 * configure must run first: it derives the raw output track from the input track, picks the native
 * pixel format and opens the decoder that decode uses. decode turns each compressed buffer into a
 * newly allocated aligned frame, switching to 2vuy for reduced resolutions. dispose releases the
 * decoder.
 */
package de.lanteno.prores.track;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.ProResDecoder;
import de.lanteno.prores.ProResLibrary;

import java.util.List;

public class ProResDecodeStage extends DecoderFilter  {

    static {
        // Triggers ProResLibrary's static initializer, which calls loadLibraries, before this
        // class makes any ProResDecoder call.
        ProResLibrary.getLibraryPrefix();
    }

    /**
     * Native pixel format chosen in configure; decode uses it for full-size output.
     */
    private ProResDecoder.PRPixelFormat pixelFormat2;
    private ProResDecoder.PRDecoderRef decoderRef;
    private VideoTrack outputFormat;
    private VideoTrack inputFormat;

    public ProResDecodeStage() {
        super(STDLib.ByteBufferAllocator.getInstance(), null, DecodeResolution.FULL);
        // The CPU thread count starts at 0; configure passes whatever value it holds at that point
        // to PROpenDecoder.
        getCpuThreadCount().setValue(0);
    }

    @Override
    public Decision configure(Track track) {
        // Only video tracks are accepted; any other track throws IllegalArgumentException.
        Preconditions.checkArgument(track instanceof VideoTrack);
        inputFormat = (VideoTrack) track;
        VideoStreamBuilder formatBuilder = new VideoStreamBuilder();
        formatBuilder.copyFrom(track); // copy dims and such, but not codec information
        formatBuilder.setCodec(VideoCodec.RAW_VIDEO);
        formatBuilder.setFourCC(null);
        formatBuilder.setBitRate(-1L);
        formatBuilder.setPackedLongs(new long[0]);
        // drop any codec info
        for (Object extensionType : formatBuilder.getExtensionTypes()) {
            formatBuilder.removeExtensionType((Class) extensionType);
        }

        // An explicitly requested pixel format takes precedence. It must map to a native format,
        // or checkNotNull throws NullPointerException with the requested format in the message.
        final PixelFormat requestedPixelFormat = this.getPixelFormat().getValue();
        if (requestedPixelFormat != null) {
            pixelFormat2 = ProResDecoder.PRPixelFormat.fromPixelFormat(requestedPixelFormat);
            Preconditions.checkNotNull(pixelFormat2, "Illegal pixel format requested '" + requestedPixelFormat + "'");
        } else {
            // With no request, the format follows the ProRes profile read from the input FourCC:
            // 422 variants decode to v210 and 4444 variants to y416. Any other codec type throws.
            final PRCodecType codecType = PRCodecType.fromProResProfile(ProResProfile.fromFourCC(track.getFourCC().toString()));
            switch (codecType) {
                case kPRType422:
                case kPRType422HQ:
                case kPRType422LT:
                case kPRType422Proxy:
                    pixelFormat2 = ProResDecoder.PRPixelFormat.kPRFormat_v210;
                    break;
                case kPRType4444:
                case kPRType4444XQ:
                    pixelFormat2 = ProResDecoder.PRPixelFormat.kPRFormat_y416;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown codec type '" + codecType + "'");
            }
        }
        // The output track's FourCC and pixel format both come from the chosen native format.
        formatBuilder.setFourCC(pixelFormat2.getFourCC());
        formatBuilder.setPixelFormat(pixelFormat2.toPixelFormat());

        outputFormat = formatBuilder.buildVideoStream();

        // Opens the decoder that decode uses, with the current CPU thread count.
        this.decoderRef = ProResDecoder.PROpenDecoder(this.getCpuThreadCount().getValue(), null);


        return Decision.of(outputFormat, Action.APPLY, Delivery.STANDARD);
    }

    @Override
    public MediaBuffer decode(MediaBuffer source) {
        final BytePointer byteBuffer = BytePointer.fromByteBuffer(source.getBuffer(0));
        // The byte count passed to the decoder is the buffer's limit.
        final int byteBufferSize = source.getBuffer(0).limit();

        final DecodeResolution decodeResolution = getDecodeResolution().getValue();
        // The resolution setting is read on every call, not fixed at configure.
        final ProResDecoder.PRDownscaleMode downscaleMode = ProResDecoder.PRDownscaleMode.fromDecodeResolution(decodeResolution);

        // scaled-down decodes are always done in 2vuy
        PixelFormat pixelFormat = outputFormat.getPixelFormat();
        ProResDecoder.PRPixelFormat requestedPRPixelFormat = pixelFormat2;
        if (downscaleMode != ProResDecoder.PRDownscaleMode.kPRFullSize) {
            pixelFormat = PixelFormat.UYVY422;
            requestedPRPixelFormat = ProResDecoder.PRPixelFormat.kPRFormat_2vuy;
        }
        // The row stride comes from the native decoder, based on the full input width, the target
        // format and the downscale mode. It sizes the allocation and becomes the frame's stride.
        final int targetBufferStride = ProResDecoder.PRBytesPerRowNeededInPixelBuffer(inputFormat.getWidth(), requestedPRPixelFormat, downscaleMode);

        int width = inputFormat.getWidth();
        int height = inputFormat.getHeight();
        // QUARTER falls through so that the height is halved as well
        switch (decodeResolution) {
            // With a 1920x1080 input, QUARTER yields 960x540, while HALF keeps the width and
            // yields 1920x540.
            case QUARTER:
                width /= 2;
            case HALF:
                height /= 2;
            default:
        }

        // Stride times output height, e.g. a stride of 5120 and a height of 540 give 2764800
        // bytes, allocated with 16-byte alignment.
        final int len = targetBufferStride * height;
        final BytePointer buffer = STDLib.alignedMalloc(len, 16L).asBytePointer();

        // The PRPixelBuffer struct is native memory that the finally block frees on both success
        // and failure. The pixel memory it points to is freed here only on failure.
        final ProResDecoder.PRPixelBuffer prPixelBuffer = STDLib.allocate(ProResDecoder.PRPixelBuffer.class).get();
        prPixelBuffer.baseAddr(buffer);
        prPixelBuffer.format(requestedPRPixelFormat);
        prPixelBuffer.rowBytes(targetBufferStride);
        prPixelBuffer.width(width);
        prPixelBuffer.height(height);
        try {
            final int status = ProResDecoder.PRDecodeFrame(decoderRef, byteBuffer, byteBufferSize, prPixelBuffer.ptr, downscaleMode, false);
            // A negative status counts as failure; the catch below frees the pixel memory before
            // the exception propagates.
            if (status < 0) {
                throw new IllegalStateException("ProRes decoder failed with error code: " + status);
            }
        } catch (Exception e) {
            STDLib.alignedFreeNullable(buffer);
            // Unchecked exceptions are rethrown unchanged; checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            STDLib.free(prPixelBuffer.ptr);
        }

        final RationalTime pts = RationalTime.of(source.getPts());
        final RationalTime duration = RationalTime.of(source.getDuration());

        VideoFrameBuilder hBuilder = new VideoFrameBuilder();
        hBuilder.setPts(pts);
        hBuilder.setDuration(duration);
        hBuilder.setKeyFrame(true); // all frames are iframes
        hBuilder.setWidth(width);
        hBuilder.setHeight(height);
        hBuilder.setPixelFormat(pixelFormat);
        AspectRatio aspectRatio = inputFormat.getPixelAspectRatio();
        // HALF halves only the height, so the pixel aspect ratio's denominator is doubled, e.g.
        // 1:1 becomes 1:2. QUARTER halves both sides and keeps the ratio.
        if (decodeResolution == DecodeResolution.HALF) {
            aspectRatio = AspectRatio.of4(aspectRatio.getNumerator(), aspectRatio.getDenominator() * 2);
        }
        hBuilder.setSampleAspectRatio(aspectRatio);
        hBuilder.setStrides(new int[]{targetBufferStride});

        MediaBufferBuilder builder = new MediaBufferBuilder();
        // The frame data is the aligned allocation of len bytes. On success, the callback given to
        // setFlags is the only code here that frees it.
        builder.setBuffers(buffer.asByteBuffer(len));
        builder.setFlags(() -> STDLib.alignedFreeNullable(buffer));
        builder.setMetadata(Frame.class, hBuilder.build());
        // Each output buffer carries its frame metadata and the output track built in configure.
        builder.setMetadata(Track.class, outputFormat);

        return builder.create();
    }


    @Override
    public List<DecodeResolution> getSupportedResolutions() {
        // These are the resolutions accepted by the switch in decode; QUARTER halves both
        // dimensions.
        return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER);
    }

    @Override
    public void dispose() {
        // Stores the value returned by ProResDecoder.release in decoderRef.
        this.decoderRef = ProResDecoder.release(decoderRef);
    }
}
