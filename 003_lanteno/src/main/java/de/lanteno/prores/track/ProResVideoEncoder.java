/*
 * Wraps the native ProRes encoder as a frame filter. configure checks the input track, describes
 * the ProRes output track and opens an encoder with native encoding parameters. process compresses
 * one raw frame per call into a new packet buffer, and dispose releases the encoder and the
 * parameters. configure must run before process, which relies on encoderRef, encodingParams,
 * inputStream and outputStreamInfo. Every output packet is marked as a keyframe, with its decode
 * time equal to its presentation time.
 */
package de.lanteno.prores.track;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.builder.VideoFrameBuilder.VideoFrame;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.PREncodingParams;
import de.lanteno.prores.PRInterlaceMode;
import de.lanteno.prores.PRSourceFrame;
import de.lanteno.prores.ProResDecoder;
import de.lanteno.prores.ProResEncoder;
import de.lanteno.prores.ProResLibrary;
import de.lanteno.prores.ProResProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResVideoEncoder extends EncoderConfigFilter {

    static {
        ProResLibrary.getLibraryPrefix(); // initialise ProResLibrary before use
    }

    public static VideoEncoder codecInfo;

    static {
        // Encoder description with the input pixel formats it advertises; the anonymous subclass
        // adds nothing.
        codecInfo = new VideoEncoder(Codec2.PRORES, "Apple ProRes", "Apple ProRes",
                Lists.newArrayList(PixelFormat.UYVY422, PixelFormat.V210, PixelFormat.ARGB64BE), true) {

        };
    }

    private static final Logger logger = LoggerFactory.getLogger(ProResVideoEncoder.class);

    /**
     * Worker threads for the native encoder, defaulting to the number of available processors; it
     * is read once in configure.
     */
    private final Attribute2<Integer> encoderThreadCountOption = Attributes2.create(
            "encoderThreadCount", Runtime.getRuntime().availableProcessors(), false, Integer.class, this);

    private ProResEncoder.PREncoderRef encoderRef;

    private PREncodingParams encodingParams;

    private VideoTrack inputStream;

    private VideoTrack outputStreamInfo;

    @Override
    public Decision configure(Track srcStream) {

        Preconditions.checkArgument(srcStream instanceof VideoTrack);
        inputStream = (VideoTrack) srcStream;

        PixelFormat pixelFormat = inputStream.getPixelFormat();
        // Other formats fail with IllegalArgumentException before any native resource is opened.
        Preconditions.checkArgument(pixelFormat == PixelFormat.V210 || pixelFormat == PixelFormat.UYVY422 ||
                pixelFormat == PixelFormat.ARGB64BE || pixelFormat == PixelFormat.AYUV64LE,
                "Unsupported pixelformat: '%s'", pixelFormat);

        VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
        streamBuilder.copyFrom(srcStream);
        streamBuilder.setCodec(Codec2.PRORES);

        // The chosen profile fixes the fourCC and the track name, which is 'Apple ' followed by
        // the profile name.
        ProResProfile profile = (ProResProfile) getEncoderConfig().getValue().getProfile().getValue();
        streamBuilder.setFourCC(FourCC.fromString(profile.getFourCC()));
        streamBuilder.putExtensionType(Name.class, Name.of("Apple " + profile.getName()));

        outputStreamInfo = streamBuilder.buildVideoStream();

        // Native handles that dispose releases; each run of configure opens new ones.
        encoderRef = ProResEncoder.PROpenEncoder(encoderThreadCountOption.getValue(), null);
        encodingParams = STDLib.allocate(PREncodingParams.class).get();
        encodingParams.proResType(PRCodecType.fromProResProfile(profile).value());

        // Depth defaults to 32 for ProRes 4444 and 4444 XQ and to 24 otherwise; only 32 keeps
        // alpha, so a 4444 profile configured with depth 24 drops it.
        int depth = getEncoderConfig().getValue().getDepth().valueOrDefault(
                ProResProfile.PRORES_4444.equals(profile) ||
                        ProResProfile.PRORES_4444_XQ.equals(profile) ? 32 : 24);
        encodingParams.preserveAlpha(depth == 32);
        ScanType pixelFormatInfo = inputStream.getScanType();
        // Progressive scan is the fallback when the track gives no scan type.
        if (pixelFormatInfo != null) {
            encodingParams.interlaceMode(PRInterlaceMode.fromScanType(pixelFormatInfo).value());
        } else {
            logger.warn("Unknown scan type, using '{}'", PRInterlaceMode.kPRProgressiveScan);
            encodingParams.interlaceMode(PRInterlaceMode.kPRProgressiveScan.value());
        }

        return Decision.of(outputStreamInfo, Action.APPLY, Delivery.STANDARD);
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {

        VideoFrame frameInfo = frame.getExtension(VideoFrame.class);

        // A frame pixel format with no ProRes mapping ends in a NullPointerException from
        // checkNotNull.
        ProResDecoder.PRPixelFormat format = ProResDecoder.PRPixelFormat.fromPixelFormat(frameInfo.getPixelFormat());
        Preconditions.checkNotNull(format);

        // Output capacity for this profile and frame size; it bounds the encoded frame passed to
        // encodeFrame.
        int bufferSize = ProResEncoder.getCompressedFrameBufferSize(encodingParams.proResType(),
                true, frameInfo.getWidth(), frameInfo.getHeight());

        // The native source frame points at the first plane of the input buffer and uses that
        // plane's stride as its row length; the finally block frees it.
        PRSourceFrame sourceFrame = STDLib.allocate(PRSourceFrame.class).get();
        sourceFrame.baseAddr(BytePointer.fromByteBuffer(frame.getBuffer(0)));
        sourceFrame.format(format.value());
        sourceFrame.width(frameInfo.getWidth());
        sourceFrame.height(frameInfo.getHeight());
        sourceFrame.rowBytes(frameInfo.getStride(0));

        // Frame header properties are set on the encoder from the input track before each frame;
        // the three colour properties are set only when the track has a value.
        ProResProperties.setEncoderProperty(encoderRef,
                ProResProperties.PRPropertyID.kPRPropertyID_FrameHeaderAspectRatio.value(),
                ProResProperties.PRAspectRatio.fromAspectRatio(inputStream.getDisplayAspectRatio()).value());

        ProResProperties.setEncoderProperty(encoderRef,
                ProResProperties.PRPropertyID.kPRPropertyID_FrameHeaderFrameRate.value(),
                ProResProperties.PRFrameRate.fromFrameRate(inputStream.getFrameRate()).value());

        ColorPrimaries colorPrimaries = inputStream.getColorPrimaries();
        if (colorPrimaries != null) {
            ProResProperties.setEncoderProperty(encoderRef,
                    ProResProperties.PRPropertyID.kPRPropertyID_FrameHeaderColorPrimaries.value(),
                    ProResProperties.PRColorPrimaries.fromColorPrimaries(colorPrimaries).value());
        }

        ColorSpace colorSpace = inputStream.getColorTransfer();
        if (colorSpace != null) {
            ProResProperties.setEncoderProperty(encoderRef,
                    ProResProperties.PRPropertyID.kPRPropertyID_FrameHeaderTransferCharacteristic.value(),
                    ProResProperties.PRTransferCharacteristic.fromTransferCharacteristics(colorSpace).value());
        }

        ColorMatrix colorMatrix = inputStream.getColorSpaceInfo();
        if (colorMatrix != null) {
            ProResProperties.setEncoderProperty(encoderRef,
                    ProResProperties.PRPropertyID.kPRPropertyID_FrameHeaderMatrixCoefficients.value(),
                    ProResProperties.PRMatrixCoefficients.fromColorMatrix(colorMatrix).value());
        }

        // The output is 16-byte aligned. The finally block does not free it, because the returned
        // ByteBuffer views it; freeing is left to the lambda given to setFlags.
        BytePointer outputBuffer = STDLib.alignedMalloc(bufferSize, 16L).asBytePointer();

        try {
            ProResEncoder.EncodeResult encodeResult = ProResEncoder.encodeFrame(encoderRef, encodingParams.ptr, sourceFrame.ptr,
                    outputBuffer, bufferSize);

            MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
            bufferBuilder.setMetadata(Track.class, outputStreamInfo);
            // Only the encodeResult.size bytes the encoder wrote are exposed.
            bufferBuilder.setBuffers(outputBuffer.asByteBuffer(encodeResult.size));
            bufferBuilder.setFlags(() -> {
                STDLib.alignedFreeNullable(outputBuffer);
            });

            PacketBuilder packetBuilder = new PacketBuilder();
            // Timing is copied straight from the input frame; dts equals pts because every packet
            // stands alone and is marked as a keyframe.
            packetBuilder.setDts(RationalTime.of(frame.getPts()));
            packetBuilder.setPts(RationalTime.of(frame.getPts()));
            packetBuilder.setDuration(RationalTime.of(frame.getDuration()));
            packetBuilder.setKeyFrame(true);

            bufferBuilder.setMetadata(Source.class, packetBuilder.build());
            return bufferBuilder.create();
        } finally {
            STDLib.freeStruct(sourceFrame);
        }
    }

    @Override
    public void dispose() {
        // closeEncoder's result replaces encoderRef, and encodingParams is nulled after its struct
        // is freed.
        encoderRef = ProResEncoder.closeEncoder(encoderRef);
        STDLib.freeStruct(encodingParams);
        encodingParams = null;
    }
}
