/*
 * Compresses raw video frames into ProRes packets with the native encoder, as a frame filter in
 * the pipeline. configure checks the input stream, builds the output stream, opens the encoder and
 * fills the encoding parameters; process then encodes one frame per call using those fields and
 * the source track's aspect, rate and color properties; dispose closes the encoder and frees the
 * parameters. configure must run before process, because process reads sourceTrack, encoderRef and
 * encodingParams, which only configure sets.
 */
package de.lanteno.prores.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.EncoderInfo;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.PREncodingParams;
import de.lanteno.prores.PRInterlaceMode;
import de.lanteno.prores.PRSourceFrame;
import de.lanteno.prores.ProResDecoder;
import de.lanteno.prores.ProResEncoder;
import de.lanteno.prores.ProResEncoder.EncodeResult;
import de.lanteno.prores.ProResEncoder.PREncoderRef;
import de.lanteno.prores.ProResLibrary;
import de.lanteno.prores.ProResProperties;
import de.lanteno.prores.ProResProperties.PRAspectRatio;
import de.lanteno.prores.ProResProperties.PRColorPrimaries;
import de.lanteno.prores.ProResProperties.PRFrameRate;
import de.lanteno.prores.ProResProperties.PRMatrixCoefficients;
import de.lanteno.prores.ProResProperties.PRPropertyID;
import de.lanteno.prores.ProResProperties.PRTransferCharacteristic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResEncoderCodec extends EncoderConfigFilter
{
	/**
	 * Calls into ProResLibrary when this class is first initialized, before any member of this
	 * class can be used.
	 */
	static
	{
		ProResLibrary.getLibraryPrefix();
	}

	/**
	 * Shared descriptor that advertises the codec, its names, the three listed input pixel formats
	 * and, through the final true, a constant frame rate.
	 */
	public static VideoEncoder codecDescriptor = new ProResCodecDescriptor(
		Codec2.PRORES,
		"Apple ProRes",
		"Apple ProRes",
		Lists.newArrayList(
			PixelFormat.UYVY422,
			PixelFormat.V210,
			PixelFormat.ARGB64BE
		),
		true
	);

	private static Logger logger = LoggerFactory.getLogger(ProResEncoderCodec.class);

	/**
	 * Defaults to the number of available processors; configure passes it to PROpenEncoder.
	 */
	private Attribute2<Integer> encoderThreadCount = AttributeFactory.create("encoderThreadCount", Runtime.getRuntime().availableProcessors(), false, Integer.class, this);
	/**
	 * Defaults to twice the thread count as read during field initialization, so 8 processors give
	 * 16.
	 */
	private Attribute2<Integer> jobQueueLength = AttributeFactory.create("jobQueueLength", encoderThreadCount.getValue() * 2, false, Integer.class, this);

	private VideoStream sourceTrack;
	private VideoStream encodedTrack;
	private PREncoderRef encoderRef;
	private PixelFormat pixelFormat;
	private PREncodingParams encodingParams;

	/**
	 * Requires a VideoStream in one of four pixel formats and otherwise fails with
	 * IllegalArgumentException. Builds the output stream from the input's properties with codec
	 * PRORES and the profile's codec tag as FourCC, then opens the native encoder. Must run before
	 * process; dispose releases what it allocates.
	 */
	@Override
	public StageResult configure(Stream2 inputStream)
	{
		Preconditions.checkArgument(inputStream instanceof VideoStream);
		sourceTrack = (VideoStream) inputStream;

		pixelFormat = sourceTrack.getPixelFormat();
		Preconditions.checkArgument(pixelFormat == PixelFormat.V210 || pixelFormat == PixelFormat.UYVY422 || pixelFormat == PixelFormat.ARGB64BE || pixelFormat == PixelFormat.AYUV64LE, "Unsupported pixelformat: '%s'", pixelFormat);

		VideoStreamBuilder builder = new VideoStreamBuilder();
		builder.fromVideoStream(inputStream);
		builder.setCodec(Codec2.PRORES);
		// The cast requires the configured profile to be a ProResProfile; the profile picks both
		// the FourCC and the codec type given to the encoder.
		ProResProfile profile = (ProResProfile) getEncoderConfig().getValue().getProfile().getValue();
		builder.setFourCC(FourCC.of(profile.getFourCC()));

		builder.addExtensionType(EncoderInfo.class, EncoderInfo.parse("Apple " + profile.getName()));

		encodedTrack = builder.buildVideoStream();

		encoderRef = ProResEncoder.PROpenEncoder(encoderThreadCount.getValue(), null);
		encodingParams = STDLib.allocate(PREncodingParams.class).get();
		encodingParams.proResType(PRCodecType.fromProResProfile(profile).value());
		// Without an explicit depth in the config, 4444 and 4444 XQ default to 32 and all other
		// profiles to 24; only 32 turns on alpha preservation. For example, 4444 with no depth set
		// gives 32 and keeps alpha, while 4444 with depth 24 drops it.
		Integer bitDepth = getEncoderConfig().getValue().getDepth().valueOrDefault(ProResProfile.PRORES_4444.equals(profile) || ProResProfile.PRORES_4444_XQ.equals(profile) ? 32 : 24);
		encodingParams.preserveAlpha(bitDepth == 32);

		// A stream with no scan type is encoded as progressive, with a warning logged.
		ScanType scanType = sourceTrack.getScanType();
		if (scanType != null)
		{
			encodingParams.interlaceMode(PRInterlaceMode.fromScanType(scanType).value());
		}
		else
		{
			logger.warn("Unknown scan type, using '{}'", PRInterlaceMode.kPRProgressiveScan);
			encodingParams.interlaceMode(PRInterlaceMode.kPRProgressiveScan.value());
		}

		return StageResult.of(encodedTrack, FrameFilter.Action.APPLY, FrameFilter.Delivery.STANDARD);
	}

	/**
	 * Encodes one frame per call and returns a new buffer that owns the compressed bytes. The
	 * pixel format comes from the frame's own metadata, not from the stream, and checkNotNull
	 * fails for any format that has no ProRes mapping.
	 */
	@Override
	public MediaBuffer process(MediaBuffer mediaBuffer)
	{
		FrameParameters parameters = mediaBuffer.getMetadata(FrameParameters.class);

		ProResDecoder.PRPixelFormat prPixelFormat = ProResDecoder.PRPixelFormat.fromPixelFormat(parameters.getPixelFormat());
		Preconditions.checkNotNull(prPixelFormat);

		// Sizes the output for the largest compressed frame that this codec type can produce at
		// the frame's width and height, so the encoder can always write into it.
		int requiredBufferSize = ProResEncoder.getCompressedFrameBufferSize(encodingParams.proResType(), true, parameters.getWidth(), parameters.getHeight());

		PRSourceFrame sourceFrame = STDLib.allocate(PRSourceFrame.class).get();
		// The source frame points straight at the input's first plane, with no copy; the row
		// stride comes from plane 0, so padded rows are handled.
		sourceFrame.baseAddr(BytePointer.fromByteBuffer(mediaBuffer.getBuffer(0)));
		sourceFrame.format(prPixelFormat.value());
		sourceFrame.width(parameters.getWidth());
		sourceFrame.height(parameters.getHeight());
		sourceFrame.rowBytes(parameters.getStride(0));

		// Aspect ratio and frame rate are set again on every frame from the source track, not from
		// per-frame metadata.
		ProResProperties.setEncoderProperty(encoderRef, PRPropertyID.kPRPropertyID_FrameHeaderAspectRatio.value(), PRAspectRatio.fromAspectRatio(sourceTrack.getDisplayAspectRatio()).value());
		ProResProperties.setEncoderProperty(encoderRef, PRPropertyID.kPRPropertyID_FrameHeaderFrameRate.value(), PRFrameRate.fromFrameRate(sourceTrack.getFrameRate()).value());

		// The three color properties are set only when the track declares them; a missing value
		// leaves that property unset by this call.
		ColorPrimaries primaries = sourceTrack.getColorPrimaries();
		if (primaries != null)
		{
			ProResProperties.setEncoderProperty(encoderRef, PRPropertyID.kPRPropertyID_FrameHeaderColorPrimaries.value(), PRColorPrimaries.fromColorPrimaries(primaries).value());
		}

		ColorSpace transfer = sourceTrack.getColorTransfer();
		if (transfer != null)
		{
			ProResProperties.setEncoderProperty(encoderRef, PRPropertyID.kPRPropertyID_FrameHeaderTransferCharacteristic.value(), PRTransferCharacteristic.fromTransferCharacteristics(transfer).value());
		}

		ColorMatrix matrix = sourceTrack.getColorMatrix();
		if (matrix != null)
		{
			ProResProperties.setEncoderProperty(encoderRef, PRPropertyID.kPRPropertyID_FrameHeaderMatrixCoefficients.value(), PRMatrixCoefficients.fromColorMatrix(matrix).value());
		}

		// 16-byte aligned output buffer, freed when the resulting buffer is released
		BytePointer buffer_ptr = STDLib.alignedMalloc(requiredBufferSize, 0x10).asBytePointer();
		try
		{
			// ret.size is the number of bytes the encoder wrote, so the ByteBuffer view below
			// covers only the compressed data and not the whole allocation.
			EncodeResult ret = ProResEncoder.encodeFrame(encoderRef, encodingParams.ptr, sourceFrame.ptr, buffer_ptr, requiredBufferSize);

			MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
			// Tags the packet with the encoded stream; consumers such as the export session use
			// this Stream2 metadata to pick the buffer's queue.
			mediaBufferBuilder.setMetadata(Stream2.class, encodedTrack);
			mediaBufferBuilder.setBuffers(buffer_ptr.asByteBuffer(ret.size));
			// The release action frees the aligned allocation, so the returned buffer owns that
			// memory from here on.
			mediaBufferBuilder.setFlags(() -> STDLib.alignedFree(buffer_ptr));

			PacketBuilder packetBuilder = new PacketBuilder();
			// ProRes frames are coded independently, so there is no reordering: DTS equals PTS and
			// every packet is marked as a key frame.
			packetBuilder.setPts(mediaBuffer.getPts());
			packetBuilder.setDts(mediaBuffer.getPts());
			packetBuilder.setDuration(mediaBuffer.getDuration());
			packetBuilder.setKeyFrame(true);
			mediaBufferBuilder.setMetadata(Sample.class, packetBuilder.build());

			return mediaBufferBuilder.create();
		}
		finally
		{
			// Frees only the frame struct, whether or not encoding succeeded; the pixel memory it
			// points to still belongs to the input buffer.
			STDLib.release(sourceFrame.ptr);
		}
	}

	@Override
	public void dispose()
	{
		// closeEncoder's return value is stored back into encoderRef, replacing the open handle.
		encoderRef = ProResEncoder.closeEncoder(encoderRef);
		STDLib.release(encodingParams.ptr);
		encodingParams = null;
	}
}
