/*
 * Encodes raw video frames into ProRes packets through a native encoder handle. configure checks
 * the source pixel format, builds the output stream description from the chosen profile, opens the
 * encoder and fills a natively allocated parameter struct with codec type, alpha preservation and
 * interlace mode. encode, which needs that state, wraps each input frame in a native source
 * descriptor, copies the source stream's aspect ratio, frame rate and color metadata onto the
 * handle as frame header properties, encodes into a fresh aligned buffer and returns it as a
 * key-frame packet. dispose closes the handle and releases the parameter struct.
 */
package de.lanteno.prores.muxer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.TransferCharacteristic;
import de.lanteno.media.av.filter.BaseEncoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.pipeline.EncoderSettings;
import de.lanteno.media.av.profile.ProResProfile;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.PacketBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.stream.meta.CodecDescription;
import de.lanteno.prores.EncodedFrame;
import de.lanteno.prores.NativeLoader;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.PREncodingParams;
import de.lanteno.prores.PRInterlaceMode;
import de.lanteno.prores.PRSourceFrame;
import de.lanteno.prores.ProResDecoder$PRPixelFormat;
import de.lanteno.prores.ProResEncoder;
import de.lanteno.prores.ProResProperties;
import de.lanteno.prores.ProResProperties$PRAspectRatio;
import de.lanteno.prores.ProResProperties$PRFrameRate;
import de.lanteno.prores.ProResProperties$PRPropertyID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResEncoderStage extends BaseEncoder {
    private static final Logger LOG;
    /**
     * Public descriptor built in the static initializer, listing UYVY422, V210 and ARGB64BE with
     * alpha support.
     */
    public static Encoder CODEC;
    private MediaStream sourceTrack;
    private MediaStream encodedTrack;
    private final CallbackRegistry<Integer> threadCountOption;
    private ProResEncoder.PREncoderRef encoderRef;
    private PREncodingParams encodingParams;

    public ProResEncoderStage() {
        // Encoder thread count defaults to the number of processors available to the JVM.
        this.threadCountOption = ConfigFactory.create("encoderThreadCount", Runtime.getRuntime().availableProcessors(), false, Integer.class, this);
    }

    @Override
    public DecodeResult configure(StreamInfo source) {
        Preconditions.checkArgument(source instanceof MediaStream);
        this.sourceTrack = (MediaStream)source;
        PixelFormat pixelFormat = this.sourceTrack.getPixelFormat();
        // Only V210, UYVY422, ARGB64BE and AYUV64LE are accepted; any other format throws
        // IllegalArgumentException naming the format.
        Preconditions.checkArgument(pixelFormat == PixelFormat.V210 || pixelFormat == PixelFormat.UYVY422 || pixelFormat == PixelFormat.ARGB64BE || pixelFormat == PixelFormat.AYUV64LE, "Unsupported pixelformat: '%s'", pixelFormat);
        ParamsBuilder encodedFormatBuilder = new ParamsBuilder();
        encodedFormatBuilder.copyFrom(source);
        encodedFormatBuilder.setCodec(CodecIds.PRORES);
        // The profile from the encoder settings drives the FourCC, the codec description and the
        // native codec type.
        ProResProfile profile = (ProResProfile)((EncoderSettings)this.getSettingsOption().get()).getProfileOption().get();
        encodedFormatBuilder.setFourCC(FourCC.of(profile.getTag()));
        encodedFormatBuilder.putInfo(CodecDescription.class, CodecDescription.of("Apple " + profile.getName()));
        this.encodedTrack = encodedFormatBuilder.build();
        this.encoderRef = ProResEncoder.PROpenEncoder(this.threadCountOption.get().intValue(), null);
        // The parameter struct lives in native memory until dispose releases it.
        this.encodingParams = (PREncodingParams)STDLib.allocate(PREncodingParams.class).get();
        this.encodingParams.proResType(PRCodecType.fromProResProfile(profile).value());
        // 4444 profiles default to 32 bits so that alpha is kept
        int bitsPerAlphaSample = (Integer)((EncoderSettings)this.getSettingsOption().get()).getBitDepthOption().orElse(Integer.valueOf(!ProResProfile.PRORES_4444.equals(profile) && !ProResProfile.PRORES_4444_XQ.equals(profile) ? 24 : 32));
        // Alpha is preserved only for exactly 32: a 4444 profile with no bit depth set gets 32 and
        // keeps alpha, a 422 profile defaults to 24 and drops it, and an explicit 24 on 4444 also
        // drops it.
        this.encodingParams.preserveAlpha(bitsPerAlphaSample == 32);
        ScanType scanType = this.sourceTrack.getScanType();
        // A missing scan type falls back to progressive encoding and logs a warning.
        if (scanType != null) {
            this.encodingParams.interlaceMode(PRInterlaceMode.fromScanType(scanType).value());
        } else {
            LOG.warn("Unknown scan type, using '{}'", PRInterlaceMode.kPRProgressiveScan);
            this.encodingParams.interlaceMode(PRInterlaceMode.kPRProgressiveScan.value());
        }

        return DecodeResult.of(this.encodedTrack, DecodeMode.APPLY, DecodeQuality.STANDARD);
    }

    @Override
    public AvProfiler encode(AvProfiler in) {
        FrameInfo2 fi = in.getInfo(FrameInfo2.class);
        // The frame's own pixel format, not the stream's, selects the native format; an unmapped
        // format fails in checkNotNull with a NullPointerException.
        ProResDecoder$PRPixelFormat pr_pixelFormat = ProResDecoder$PRPixelFormat.fromPixelFormat(fi.getPixelFormat());
        Preconditions.checkNotNull(pr_pixelFormat);
        // Despite its name, this holds maxFrameSize's worst-case size for a whole encoded frame
        // and is used as the output allocation size and the capacity passed to encodeFrame.
        int bytesPerRowNeeded = ProResEncoder.maxFrameSize(this.encodingParams.proResType(), true, fi.getWidth(), fi.getHeight());
        PRSourceFrame sourceFrame = (PRSourceFrame)STDLib.allocate(PRSourceFrame.class).get();
        // The source descriptor points at the input's first buffer and takes its row stride from
        // line size 0.
        sourceFrame.baseAddr(BytePointer.fromByteBuffer(in.getBuffer(0)));
        sourceFrame.format(pr_pixelFormat.value());
        sourceFrame.width(fi.getWidth());
        sourceFrame.height(fi.getHeight());
        sourceFrame.rowBytes(fi.getLineSize(0));
        // Aspect ratio and frame rate come from the source stream, not the frame, and are set on
        // the handle again for every frame before encoding.
        ProResProperties.setProperty(this.encoderRef, ProResProperties$PRPropertyID.kPRPropertyID_FrameHeaderAspectRatio.value(), ProResProperties$PRAspectRatio.fromAspectRatio(this.sourceTrack.getDisplayAspectRatio()).value());
        ProResProperties.setProperty(this.encoderRef, ProResProperties$PRPropertyID.kPRPropertyID_FrameHeaderFrameRate.value(), ProResProperties$PRFrameRate.fromFrameRate(this.sourceTrack.getFrameRate()).value());
        ColorPrimaries colorPrimaries = this.sourceTrack.getColorPrimaries();
        // A null color value skips the call, so whatever value the handle already holds for that
        // property stays in place.
        if (colorPrimaries != null) {
            ProResProperties.setProperty(this.encoderRef, ProResProperties$PRPropertyID.kPRPropertyID_FrameHeaderColorPrimaries.value(), ProResProperties.PRColorPrimaries.fromColorPrimaries(colorPrimaries).value());
        }

        TransferCharacteristic transferCharacteristic = this.sourceTrack.getTransferCharacteristic();
        if (transferCharacteristic != null) {
            ProResProperties.setProperty(this.encoderRef, ProResProperties$PRPropertyID.kPRPropertyID_FrameHeaderTransferCharacteristic.value(), ProResProperties.PRTransferCharacteristic.fromTransferCharacteristics(transferCharacteristic).value());
        }

        ColorMatrix colorMatrix = this.sourceTrack.getColorMatrix();
        if (colorMatrix != null) {
            ProResProperties.setProperty(this.encoderRef, ProResProperties$PRPropertyID.kPRPropertyID_FrameHeaderMatrixCoefficients.value(), ProResProperties.PRMatrixCoefficients.fromColorMatrix(colorMatrix).value());
        }

        // The output buffer is 16-byte aligned.
        BytePointer destinationFrame = STDLib.alignedAlloc(bytesPerRowNeeded, 16L).asBytePointer();

        try {
            EncodedFrame intraResult = ProResEncoder.encodeFrame(this.encoderRef, this.encodingParams.ptr, sourceFrame.ptr, destinationFrame, bytesPerRowNeeded);
            FrameBuilder fb = new FrameBuilder();
            fb.putInfo(StreamInfo.class, this.encodedTrack);
            // The byte view is limited to the encoded size reported by the encoder, and freeing
            // the full allocation is left to the returned frame's release handler.
            fb.setBuffer(destinationFrame.asByteBuffer(intraResult.size));
            fb.setReleaseHandler(() -> {
                STDLib.free(destinationFrame);
            });
            PacketBuilder pb = new PacketBuilder();
            // The input DTS becomes both DTS and PTS of the packet, the input PTS is kept as
            // source PTS, and every packet is a key frame.
            pb.setDts(in.getDts());
            pb.setPts(in.getDts());
            pb.setSourcePts(in.getPts());
            pb.setKeyFrame(true);
            fb.putInfo(FrameInfo.class, pb.build());
            return fb.build();
        } finally {
            // The native source descriptor is released whether or not encoding succeeds.
            STDLib.release(sourceFrame);
        }
    }

    @Override
    public void dispose() {
        // The handle field takes closeEncoder's return value; the params reference is nulled after
        // release so the struct cannot be reused.
        this.encoderRef = ProResEncoder.closeEncoder(this.encoderRef);
        STDLib.release(this.encodingParams);
        this.encodingParams = null;
    }

    static {
        // The native library is loaded before CODEC is built, and LOG is assigned last.
        NativeLoader.load();
        CODEC = new ProResCodecDescriptor(CodecIds.PRORES, "Apple ProRes", "Apple ProRes", Lists.newArrayList(new PixelFormat[]{PixelFormat.UYVY422, PixelFormat.V210, PixelFormat.ARGB64BE}), true);
        LOG = LoggerFactory.getLogger(ProResEncoderStage.class);
    }
}
