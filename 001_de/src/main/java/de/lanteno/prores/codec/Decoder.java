/*
 * Decodes ProRes video frames into raw pixel buffers through a native decoder. configure must run
 * before decode. It records the input stream, picks the output pixel format, builds the raw output
 * stream and opens the decoder. decode allocates an aligned output buffer sized for the requested
 * resolution, decodes into it, and wraps it in a MediaBuffer whose callback frees that memory.
 * dispose releases the decoder reference.
 */
package de.lanteno.prores.codec;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.prores.PRCodecType;
import de.lanteno.prores.ProResDecoder;
import de.lanteno.prores.ProResDecoder.PRDecoderRef;
import de.lanteno.prores.ProResDecoder.PRDownscaleMode;
import de.lanteno.prores.ProResDecoder.PRPixelBuffer;
import de.lanteno.prores.ProResDecoder.PRPixelFormat;
import de.lanteno.prores.ProResLibrary;

import java.util.List;

public class Decoder extends DecoderFilter {

	static {
		// Runs once when the class is loaded, before any decoder is configured.
		ProResLibrary.getLibraryPrefix();
	}

	/**
	 * Thread count passed to PROpenDecoder in configure; it defaults to 0.
	 */
	private Attribute2<Integer> threadCount = AttributeFactory.create("decoderThreadCount", 0, false, Integer.class, this);
	private VideoStream inputTrack;
	private VideoStream outputTrack;
	private PRDecoderRef decoderRef;
	private PRPixelFormat pixelFormat;

	public Decoder() {
		super(STDLib.ByteBufferAllocator.getInstance(), null, DecodeResolution.FULL);
	}

	@Override
	public StageResult configure(Stream2 input) {
		Preconditions.checkArgument(input instanceof VideoStream);
		this.inputTrack = (VideoStream) input;

		// Copies the input stream as raw video and clears its FourCC, bit rate, timestamps and
		// extensions, which do not apply to decoded output.
		VideoStreamBuilder builder = new VideoStreamBuilder();
		builder.fromVideoStream(input);
		builder.setCodec(VideoCodec.RAW_VIDEO);
		builder.setFourCC(null);
		builder.setBitRate(-1L);
		builder.setTimestamps(new long[0]);
		for (Object clazz : builder.getExtensionTypes()) {
			builder.removeExtensionType((Class<?>) clazz);
		}

		// An explicitly requested pixel format takes precedence, but it must map to a native
		// format or configure fails with a NullPointerException.
		PixelFormat outputColorSpace = getPixelFormat().getValue();
		if (outputColorSpace != null) {
			this.pixelFormat = PRPixelFormat.fromPixelFormat(outputColorSpace);
			Preconditions.checkNotNull(pixelFormat, "Illegal pixel format requested '" + outputColorSpace + "'");
		} else {
			// Otherwise the format follows the profile from the input FourCC: the four 4:2:2
			// profiles decode to v210, 4444 and 4444 XQ decode to y416, and any other codec type
			// is rejected.
			PRCodecType codecType = PRCodecType.fromProResProfile(ProResProfile.fromFourCC(input.getFourCC().toString()));
			switch (codecType) {
			case kPRType422:
			case kPRType422HQ:
			case kPRType422LT:
			case kPRType422Proxy:
				this.pixelFormat = PRPixelFormat.kPRFormat_v210;
				break;
			case kPRType4444:
			case kPRType4444XQ:
				this.pixelFormat = PRPixelFormat.kPRFormat_y416;
				break;
			default:
				throw new IllegalArgumentException("Unknown codec type '" + codecType + "'");
			}
		}
		builder.setFourCC(pixelFormat.getFourCC());
		builder.setPixelFormat(pixelFormat.toPixelFormat());

		this.outputTrack = builder.buildVideoStream();
		this.decoderRef = ProResDecoder.PROpenDecoder(threadCount.getValue(), null);
		return StageResult.of(outputTrack, FrameFilter.Action.APPLY, FrameFilter.Delivery.STANDARD);
	}

	@Override
	public MediaBuffer decode(MediaBuffer mediaBuffer) {
		BytePointer inputBuffer = BytePointer.fromByteBuffer(mediaBuffer.getBuffer(0));
		int inputSize = mediaBuffer.getBuffer(0).limit();

		DecodeResolution decodeResolution = getDecodeResolution().getValue();
		PRDownscaleMode downscaleMode = PRDownscaleMode.fromDecodeResolution(decodeResolution);
		int preferredWidth = inputTrack.getWidth();
		int preferedHeight = inputTrack.getHeight();
		// Row size uses the full input width plus the downscale mode. The frame size is this row
		// size times the reduced height.
		int rowBytes = ProResDecoder.PRBytesPerRowNeededInPixelBuffer(inputTrack.getWidth(), pixelFormat, downscaleMode);
		// For a 1920x1080 input, HALF keeps the width at 1920 and gives a height of 540, QUARTER
		// gives 960x540, and FULL leaves both unchanged.
		switch (decodeResolution) {
		case QUARTER:
			preferredWidth /= 2;
			// falls through: quarter resolution also halves the height
		case HALF:
			preferedHeight /= 2;
			break;
		}

		int frameByteSize = rowBytes * preferedHeight;
		// The buffer is 16-byte aligned. On a decode failure the catch below frees it; otherwise
		// it passes to the returned MediaBuffer.
		BytePointer outputBuffer = STDLib.alignedMalloc(frameByteSize, 16L).asBytePointer();
		PRPixelBuffer outputImage = STDLib.allocate(PRPixelBuffer.class).get();
		outputImage.baseAddr(outputBuffer);
		outputImage.format(pixelFormat);
		outputImage.rowBytes(rowBytes);
		outputImage.width(preferredWidth);
		outputImage.height(preferedHeight);
		int retval;
		try {
			retval = ProResDecoder.PRDecodeFrame(decoderRef, inputBuffer, inputSize, outputImage.ptr, downscaleMode, false);
			// Negative return codes are errors; the catch below frees the output buffer before
			// rethrowing.
			if (retval < 0) {
				throw new IllegalStateException("ProRes decoder failed with error code: " + retval);
			}
		} catch (Exception e) {
			STDLib.alignedFree(outputBuffer);
			// Unchecked exceptions are rethrown unchanged, and checked ones are wrapped in a
			// RuntimeException.
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		} finally {
			// The pixel buffer descriptor is freed on every path, but the pixel memory it points
			// to is not.
			STDLib.freeStruct(outputImage);
		}

		TimeValue pts = mediaBuffer.getPts();
		TimeValue duration = mediaBuffer.getDuration();
		PixelFormat scanType = outputTrack.getPixelFormat();

		VideoFrameBuilder vfb = new VideoFrameBuilder();
		vfb.setPts(pts);
		vfb.setDuration(duration);
		// Every decoded frame is marked as a key frame.
		vfb.setKeyFrame(true);
		vfb.setWidth(preferredWidth);
		vfb.setHeight(preferedHeight);
		vfb.setPixelFormat(scanType);
		AspectRatio fixedAR = inputTrack.getPixelAspectRatio();
		// HALF halves only the height, so the denominator doubles; for example 1:1 becomes 1:2.
		// QUARTER halves both sides and keeps the input ratio.
		if (decodeResolution == DecodeResolution.HALF) {
			fixedAR = AspectRatio.of(fixedAR.getNumerator(), fixedAR.getDenominator() * 2);
		}
		vfb.setSampleAspectRatio(fixedAR);
		vfb.setStrides(new int[] { rowBytes });
		MediaBufferBuilder mbb = new MediaBufferBuilder();
		mbb.setBuffers(outputBuffer.asByteBuffer(frameByteSize));
		// The callback frees the aligned output memory allocated above.
		mbb.setFlags(() -> {
			STDLib.alignedFree(outputBuffer);
		});
		mbb.setMetadata(FrameParameters.class, vfb.build());
		// Each frame also carries the output stream built in configure.
		mbb.setMetadata(Stream2.class, outputTrack);
		return mbb.create();
	}

	@Override
	public List<DecodeResolution> getSupportedResolutions() {
		return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER);
	}

	@Override
	public void dispose() {
		// Closes the decoder once; release returns null for the reference.
		decoderRef = ProResDecoder.release(decoderRef);
	}

}
