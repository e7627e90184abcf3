/*
 * Decodes compressed ProRes packets into raw pixel buffers through a native decoder handle.
 * configure must run first: it records the source stream, builds a RAW output stream description
 * with a chosen native pixel format, and opens the decoder. decode then reads those fields for
 * every packet, sizing and allocating an aligned native frame buffer according to the current
 * resolution option and handing ownership of it to the returned MediaBuffer. dispose closes the
 * handle, and the static initializer loads the native library when the class is initialized.
 */
package de.lanteno.prores.muxer;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeContext;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Rational;
import de.lanteno.media.av.filter.BaseDecoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.profile.ProResProfile;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.FrameInfoBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.prores.NativeLoader;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.ProResDecoder;
import de.lanteno.prores.ProResDecoder$PRDecoderRef;
import de.lanteno.prores.ProResDecoder$PRDownscaleMode;
import de.lanteno.prores.ProResDecoder$PRPixelBuffer;
import de.lanteno.prores.ProResDecoder$PRPixelFormat;

import java.util.Iterator;
import java.util.List;

public class ProResDecoderStage extends BaseDecoder {
    private ProResDecoder$PRDecoderRef decoderRef;
    private MediaStream sourceTrack;
    private MediaStream decodedTrack;
    private ProResDecoder$PRPixelFormat pixelFormat;
    /**
     * Thread count setting read once in configure and passed to PROpenDecoder; its default is 0.
     */
    private final CallbackRegistry<Integer> decoderThreads = ConfigFactory.create("decoderThreadCount", 0, false, Integer.class, this);

    public ProResDecoderStage() {
        super(NativeContext.current(), null, ColorRange.FULL);
    }

    @Override
    public DecodeResult configure(StreamInfo source) {
        Preconditions.checkArgument(source instanceof MediaStream);
        this.sourceTrack = (MediaStream)source;
        ParamsBuilder dstFormatBuilder = new ParamsBuilder();
        // The output description starts as a copy of the source and is then stripped of
        // compressed-stream attributes: codec, FourCC, bit rate, packet sizes and every attached
        // info type.
        dstFormatBuilder.copyFrom(source);
        dstFormatBuilder.setCodec(MediaFormats.RAW);
        dstFormatBuilder.setFourCC((FourCC)null);
        dstFormatBuilder.setBitRate(-1L);
        dstFormatBuilder.setPacketSizes(new long[0]);
        Iterator iterator = dstFormatBuilder.getInfoTypes().iterator();

        while(iterator.hasNext()) {
            Class<?> cl = (Class)iterator.next();
            dstFormatBuilder.removeInfo(cl);
        }

        // An explicit pixel format option takes priority; if it has no native counterpart,
        // checkNotNull throws a NullPointerException whose message names the requested format.
        PixelFormat pixelFormat = (PixelFormat)this.getPixelFormatOption().get();
        if (pixelFormat != null) {
            this.pixelFormat = ProResDecoder$PRPixelFormat.fromPixelFormat(pixelFormat);
            Preconditions.checkNotNull(this.pixelFormat, "Illegal pixel format requested '" + pixelFormat + "'");
        } else {
            // Without an option the format follows the source's codec tag, parsed through
            // ProResProfile into a PRCodecType: 4444 types decode to y416, 422 types to v210, and
            // any other type throws IllegalArgumentException.
            PRCodecType codecType = PRCodecType.fromProResProfile(ProResProfile.fromString(source.getCodecTag().toString()));
            switch(codecType) {
                case kPRType4444:
                case kPRType4444XQ:
                    this.pixelFormat = ProResDecoder$PRPixelFormat.kPRFormat_y416;
                    break;
                case kPRType422:
                case kPRType422HQ:
                case kPRType422LT:
                case kPRType422Proxy:
                    this.pixelFormat = ProResDecoder$PRPixelFormat.kPRFormat_v210;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown codec type '" + codecType + "'");
            }
        }

        // The FourCC cleared earlier is replaced by the chosen native format's FourCC, so the
        // output description matches what decode writes at full size.
        dstFormatBuilder.setFourCC(this.pixelFormat.getFourCC());
        dstFormatBuilder.setPixelFormat(this.pixelFormat.toPixelFormat());
        this.decodedTrack = dstFormatBuilder.build();
        // The handle is opened only after the output description is built; decode and dispose both
        // depend on it.
        this.decoderRef = ProResDecoder.PROpenDecoder(this.decoderThreads.get().intValue(), null);
        return DecodeResult.of(this.decodedTrack, DecodeMode.APPLY, DecodeQuality.STANDARD);
    }

    @Override
    public MediaBuffer decode(MediaBuffer in) {
        BytePointer srcBytes = BytePointer.fromByteBuffer(in.getBuffer(0));
        // The buffer's limit, not its remaining count, is passed as the compressed frame length.
        int infoSize = in.getBuffer(0).limit();
        ColorRange scanType = (ColorRange)this.getResolutionOption().get();
        ProResDecoder$PRDownscaleMode downscaleMode = ProResDecoder$PRDownscaleMode.fromDecodeResolution(scanType);
        PixelFormat pixelFormat = this.decodedTrack.getPixelFormat();
        ProResDecoder$PRPixelFormat decodePixelFormat = this.pixelFormat;
        // Any reduced size decodes into 2vuy and reports UYVY422 in the frame info, whatever
        // format configure chose, so decodedTrack's pixel format describes only full-size frames.
        if (downscaleMode != ProResDecoder$PRDownscaleMode.kPRFullSize) {
            pixelFormat = PixelFormat.UYVY422;
            decodePixelFormat = ProResDecoder$PRPixelFormat.kPRFormat_2vuy;
        }

        // Row size comes from the native library for the full source width, even when the frame is
        // downscaled.
        int bufferRowSize = ProResDecoder.PRBytesPerRowNeededInPixelBuffer(this.sourceTrack.getWidth(), decodePixelFormat, downscaleMode);
        int frameWidth = this.sourceTrack.getWidth();
        int frameHeight = this.sourceTrack.getHeight();
        // QUARTER halves both dimensions and HALF halves only the height: a 1920x1080 source gives
        // 960x540 at QUARTER and 1920x540 at HALF.
        switch(scanType) {
            case QUARTER:
                frameWidth /= 2;
                // falls through: quarter size halves the height as well
            case HALF:
                frameHeight /= 2;
                break;
            default:
                break;
        }

        // Buffer size is row bytes times output height; for example, 5120 bytes per row at HALF of
        // 1080 lines gives 5120*540 = 2764800 bytes.
        int dstSize = bufferRowSize * frameHeight;
        BytePointer dstData = STDLib.alignedAlloc(dstSize, 16L).asBytePointer();
        // The native pixel buffer descriptor is released in finally on both paths, while dstData
        // is freed here only on failure, because on success it becomes the returned buffer.
        ProResDecoder$PRPixelBuffer dstPixBuf = (ProResDecoder$PRPixelBuffer)STDLib.allocate(ProResDecoder$PRPixelBuffer.class).get();
        dstPixBuf.baseAddr(dstData);
        dstPixBuf.format(decodePixelFormat);
        dstPixBuf.rowBytes(bufferRowSize);
        dstPixBuf.width(frameWidth);
        dstPixBuf.height(frameHeight);

        try {
            int err = ProResDecoder.PRDecodeFrame(this.decoderRef, srcBytes, infoSize, dstPixBuf.ptr, downscaleMode, false);
            // Only negative return codes count as failure; zero and positive values are accepted.
            if (err < 0) {
                throw new IllegalStateException("ProRes decoder failed with error code: " + err);
            }
        } catch (Exception e) {
            STDLib.free(dstData);
            // Unchecked exceptions propagate unchanged; checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            STDLib.release(dstPixBuf);
        }

        AvMetadata dts = in.getDts();
        AvMetadata pts = in.getPts();
        FrameInfoBuilder fiBuilder = new FrameInfoBuilder();
        fiBuilder.setDts(dts);
        fiBuilder.setPts(pts);
        // Every decoded frame is marked as a key frame.
        fiBuilder.setKeyFrame(true);
        fiBuilder.setWidth(frameWidth);
        fiBuilder.setHeight(frameHeight);
        fiBuilder.setPixelFormat(pixelFormat);
        Rational sar = this.sourceTrack.getSampleAspectRatio();
        // At HALF only the height was halved, so the denominator is doubled to keep the displayed
        // shape: 1:1 becomes 1:2. QUARTER halves both sides and keeps the source ratio.
        if (scanType == ColorRange.HALF) {
            sar = Rational.of(sar.getNumerator(), sar.getDenominator() * 2);
        }

        fiBuilder.setSampleAspectRatio(sar);
        fiBuilder.setLineSizes(new int[]{bufferRowSize});
        MediaBufferBuilder fb = new MediaBufferBuilder();
        fb.setBuffer(dstData.asByteBuffer(dstSize));
        // Freeing the native memory is left to whoever releases the returned buffer.
        fb.setReleaseHandler(() -> {
            STDLib.free(dstData);
        });
        fb.putInfo(FrameInfo2.class, fiBuilder.build());
        fb.putInfo(StreamInfo.class, this.decodedTrack);
        return fb.build();
    }

    @Override
    public List<ColorRange> getSupportedResolutions() {
        // These three values match the cases handled by decode's size switch.
        return ImmutableList.of(ColorRange.FULL, ColorRange.HALF, ColorRange.QUARTER);
    }

    @Override
    public void dispose() {
        // The field takes closeDecoder's return value rather than keeping the old handle.
        this.decoderRef = ProResDecoder.closeDecoder(this.decoderRef);
    }

    static {
        NativeLoader.load();
    }
}
