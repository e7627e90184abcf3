/*
 * Converts decoded video frames to a target size, pixel format, colour matrix and colour range
 * using libswscale through JNI wrappers. configure must run first: it reads the track, resolves
 * input and output settings through initInput, and either passes frames through unchanged (IGNORE)
 * or publishes the output track (APPLY). If the track has no pixel format, input setup waits until
 * the first frame reaches process2. process2 then builds the SwsContext on first use, scales each
 * frame into a newly allocated image, and wraps its planes in an output MediaBuffer. dispose frees
 * the native context.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swscale.SWScaleLib;
import de.lanteno.ffmpeg.jni.swscale.SwsContext;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.VideoScaleFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFScale extends VideoScaleFilter {
	/**
	 * Colorspace ids handed to sws_getCoefficients in createSwsContext; the int is passed straight
	 * through to the native call.
	 */
	private enum SwsColorspace {
		SWS_CS_ITU709(1),
		SWS_CS_FCC(4),
		SWS_CS_ITU601(5),
		SWS_CS_ITU624(5),
		SWS_CS_SMPTE170M(5),
		SWS_CS_SMPTE240M(7),
		SWS_CS_BT2020(9),
		SWS_CS_DEFAULT(5);

		private final int value;

		SwsColorspace(int value) {
			this.value = value;
		}

		/**
		 * BT470BG and SMPTE170M share one entry; any other matrix is logged and falls back to
		 * SWS_CS_DEFAULT. Callers handle a null matrix themselves, because switching on null would
		 * throw.
		 */
		private static SwsColorspace fromColorMatrix(ColorMatrix colorMatrix) {
			switch (colorMatrix) {
			case BT_709:
				return SWS_CS_ITU709;
			case BT470BG:
			case SMPTE170M:
				return SWS_CS_SMPTE170M;
			case SMPTE240M:
				return SWS_CS_SMPTE240M;
			case BT2020_NON_CONSTANT:
				return SWS_CS_BT2020;
			default:
				logger.warn("Missing conversion: ColorMatrix[{}] -> SWSColorspace[?]", colorMatrix);
				return SWS_CS_DEFAULT;
			}
		}
	}

	private enum SwsRange {
		MPEG(0),
		JPEG(1);

		private final int value;

		SwsRange(int value) {
			this.value = value;
		}

		/**
		 * Only JPEG and MPEG map; any other range throws. Callers substitute MPEG for null before
		 * calling.
		 */
		private static SwsRange fromColorRange(ColorRange colorRange) {
			switch (colorRange) {
			case JPEG:
				return JPEG;
			case MPEG:
				return MPEG;
			default:
				throw new IllegalArgumentException("Unsupported range: " + colorRange);
			}
		}
	}

	private static Logger logger = LoggerFactory.getLogger(FFScale.class);

	private SwsContext swsContext;
	/**
	 * Bitmask passed unchanged to SwsContext.getContext; it is read only when the context is
	 * created.
	 */
	private Attribute2<Integer> flags = Attributes2.create("flags",
			SWScaleLib.BICUBIC | SWScaleLib.FULL_CHR_H_INT | SWScaleLib.ACCURATE_RND | SWScaleLib.BITEXACT, false, Integer.class, this);

	/**
	 * Byte alignment of each destination line, used by av_image_alloc when choosing linesizes.
	 */
	private Attribute2<Integer> lineAlignment = Attributes2.create("lineAlignment", 32, false, Integer.class, this);

	private Track track;
	/**
	 * Output track built by configure; it stays null after an IGNORE decision, which makes
	 * process2 pass frames through.
	 */
	private VideoTrack configured;
	/**
	 * True while the input pixel format is unknown, meaning the track had none and no frame has
	 * arrived yet.
	 */
	private boolean delayed;
		
	private PixelFormat inPixelFormat;
	private PixelFormat outPixelFormat;

	private ColorMatrix inMatrix;
	private ColorMatrix outMatrix;

	private ColorRange inRange;
	private ColorRange outRange;
	
	private AVPixelFormat inAvFormat;
	private AVPixelFormat outAvFormat;
	
	private SwsColorspace inSwsColorspace;
	private SwsColorspace outSwsColorspace;
	
	private SwsRange inSwsRange;
	private SwsRange outSwsRange;
	
	private int inWidth;
	private int outWidth;
	private int inHeight;
	private int outHeight;

	public Attribute2<Integer> getFlags() {
		return this.flags;
	}

	public Attribute2<Integer> getLineAlignment() {
		return this.lineAlignment;
	}

	/**
	 * Explicit source and target attributes override the track's own values, and unset targets
	 * keep the input values. Example: 1920x1080 input with no target format, size, matrix or range
	 * gives identical formats, colorspaces, ranges and sizes, so the result is IGNORE. Setting
	 * only the target width to 1280 gives APPLY with a 1280x1080 output track.
	 */
	@Override
	public Decision configure(Track track) {
		Preconditions.checkArgument(track instanceof VideoTrack, "Cannot process " + track.getClass().getName());
		Preconditions.checkState(this.configured == null, "May only be called once");
		this.track = track;
		VideoTrack videoStream = (VideoTrack) track;

		this.inPixelFormat = videoStream.getPixelFormat();
		this.inMatrix = this.getSourceMatrix().valueOrDefault(videoStream.getColorSpaceInfo());
		this.inRange = this.getSourceRange().valueOrDefault(videoStream.getColorRange());
		// Passing false defers, rather than rejects, a missing pixel format: it sets delayed and
		// leaves the output fields unset.
		this.initInput(false);
		
		VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
		streamBuilder.copyFromVideoStream(videoStream);
		streamBuilder.setCleanAperture(null);

		// When delayed, the output matrix and range are not yet known, so the copied track values
		// remain.
		if (!this.delayed) {
			streamBuilder.setPixelFormat(this.outPixelFormat);
			streamBuilder.setColorMatrix(this.outMatrix);
			streamBuilder.setColorRange(this.outRange);
		}
		
		this.inWidth = videoStream.getWidth();
		this.inHeight = videoStream.getHeight();
		this.outWidth = this.getTargetWidth().getValue() != null ? this.getTargetWidth().getValue() : this.inWidth;
		this.outHeight = this.getTargetHeight().getValue() != null ? this.getTargetHeight()	.getValue() : this.inHeight;

		// Settings are compared at the libswscale level, so two matrices that map to the same
		// SwsColorspace count as equal. A delayed track can never be ignored, because its input is
		// still unknown.
		if (this.outAvFormat == this.inAvFormat  && this.outSwsColorspace == this.inSwsColorspace
				&& this.outSwsRange == this.inSwsRange	&& this.outWidth == this.inWidth
				&& this.outHeight == inHeight && !delayed) {
			return Decision.of(Action.IGNORE);
		}

		if (this.getEnforceQuadraticPixels().getValue()) {
			streamBuilder.setPixelAspectRatio(AspectRatio.SQUARE);
		}

		// When delayed, outPixelFormat is still null, so the output track's pixel format comes
		// from the target format attribute alone.
		streamBuilder.setPixelFormat(getTargetFormat().valueOrDefault(outPixelFormat));
		streamBuilder.setWidth(this.outWidth);
		streamBuilder.setHeight(this.outHeight);

		this.configured = streamBuilder.buildVideoStream();

		FFScale.logger.debug("FFScale configured for: {}", track.getUri().toASCIIString());
		FFScale.logger.debug(this.toString());

		return Decision.of(this.configured, Action.APPLY);
	}

	/**
	 * Derives the native input settings from inPixelFormat, inMatrix and inRange, then the output
	 * settings, each defaulting to the input when no target attribute is set. A null matrix or
	 * range maps to SWS_CS_DEFAULT or MPEG. With failOnIllegalInputFormat, a null pixel format
	 * throws instead of setting delayed.
	 */
	private void initInput(boolean failOnIllegalInputFormat) {
		if (this.inPixelFormat == null) {
			if (failOnIllegalInputFormat) {
				throw new IllegalArgumentException("Pixelformat missing from input stream");
			} else {
				this.delayed = true;
				return;
			}
		} else {
			this.delayed = false;
		}
		
		this.inAvFormat = AVPixelFormat.fromPixelFormat(this.inPixelFormat);
		this.inSwsColorspace = this.inMatrix != null ? SwsColorspace.fromColorMatrix(this.inMatrix) : SwsColorspace.SWS_CS_DEFAULT;
		this.inSwsRange = this.inRange != null ? SwsRange.fromColorRange(this.inRange) : SwsRange.MPEG;
		
		this.outPixelFormat = getTargetFormat().valueOrDefault(this.inPixelFormat);
		this.outAvFormat = AVPixelFormat.fromPixelFormat(this.outPixelFormat);
		this.outMatrix = getTargetMatrix().valueOrDefault(this.inMatrix);
		this.outSwsColorspace = this.outMatrix != null ? SwsColorspace.fromColorMatrix(this.outMatrix) : SwsColorspace.SWS_CS_DEFAULT;
		this.outRange = getTargetRange().valueOrDefault(this.inRange);
		this.outSwsRange = this.outRange != null ? SwsRange.fromColorRange(this.outRange) : SwsRange.MPEG;
	}

	/**
	 * Frames pass through retained when configure chose IGNORE. Otherwise each frame gets its own
	 * freshly allocated destination image, whose memory is handed to the output buffer.
	 */
	@Override
	public MediaBuffer process2(MediaBuffer inputFrame) {
		if (this.configured == null) {
			return inputFrame.retain();
		}

		de.lanteno.media.av.stream.Frame streamFrame = inputFrame.getMetadata(de.lanteno.media.av.stream.Frame.class);

		int streamFrameWidth = streamFrame.getWidth();
		int streamFrameHeight = streamFrame.getHeight();
		PixelFormat streamFrameFormat = streamFrame.getPixelFormat();

		// A frame whose size or format differs from the current input drops the context so that it
		// is rebuilt for the new input; for example, a 1280x720 frame on a 1920x1080 track resets
		// inWidth and inHeight. The output size stays as configured.
		if (!this.delayed && (this.inWidth != streamFrameWidth || this.inHeight != streamFrameHeight || this.inPixelFormat != streamFrameFormat)) {
			this.swsContext = SwsContext.safeFreeSwsContext(this.swsContext);
			this.inWidth = streamFrameWidth;
			this.inHeight = streamFrameHeight;
			this.inPixelFormat = streamFrameFormat;
			this.initInput(true);
		}
		
		// The track had no pixel format, so the input is configured from the frame
		if (this.delayed) {
			FFScale.logger.debug("FFScale delayed configuration for: {}", track.getUri().toASCIIString());
			this.inWidth = streamFrameWidth;
			this.inHeight = streamFrameHeight;
			this.inPixelFormat = streamFrame.getPixelFormat();
			this.inMatrix = this.getSourceMatrix().valueOrDefault(streamFrame.getColorMatrix());
			this.inRange = this.getSourceRange().valueOrDefault(streamFrame.getColorRangeType());
			this.initInput(true);
		}

		// Four slots match the plane arrays that av_image_alloc and sws_scale work with.
		PPointer dstData = PPointer.allocate(4, Byte.class);
		IntPointer dstLinesize = IntPointer.allocate(4);
		IntPointer srcLinesize = IntPointer.allocate(4);
		PPointer srcData = PPointer.allocate(4, Byte.class);
		int ret = 0;
		
		try {

			ret = AVUtilLib.av_image_alloc(dstData, dstLinesize, this.outWidth, this.outHeight, this.outAvFormat, this.lineAlignment.getValue().intValue());

			Preconditions.checkState(ret >= 0, "av_image_alloc failed");

			VideoFrameBuilder builder = new VideoFrameBuilder();
			builder.copyFrom(streamFrame);
			builder.setCrop(null);
			builder.setPixelFormat(this.outPixelFormat);
			builder.setWidth(this.outWidth);
			builder.setHeight(this.outHeight);
			// Strides are taken from the first `planes` destination linesizes, one per component
			// for planar formats and one for packed formats.
			int planes = this.outPixelFormat.isPlanar() ? this.outPixelFormat.getComponentCount() : 1;
			int strides[] = new int[planes];
			dstLinesize.getInts(strides);
			builder.setStrides(strides);
			de.lanteno.media.av.stream.Frame resultFrame = builder.build();

			// Created lazily, so it always uses the input resolved from the latest frame.
			if (this.swsContext == null) {
				this.createSwsContext();
			}

			int srcPlanes = 1;

			if (this.inPixelFormat.isPlanar()) {
				srcPlanes = this.inPixelFormat.getPlaneCount();
			}

			// Only planes with a non-zero stride are filled in; the other slots stay as allocated.
			for (int i = 0; i < srcPlanes; i++) {
				if (streamFrame.getStride(i) != 0) {
					srcLinesize.atIndex(i).setInt(streamFrame.getStride(i));
					srcData.setPointerAt(i, Pointer
							.fromByteBuffer(inputFrame.getBuffer(i)));
				}
			}

			if (FFScale.logger.isTraceEnabled()) {
				FFScale.logger.trace("FFScale calling sws_scale for: {}", this.track.getUri().toASCIIString());
			}

			// Slice start 0 and height inHeight convert the whole frame in one call.
			this.swsContext.scale(srcData, srcLinesize, 0, this.inHeight, dstData, dstLinesize);

			List<ByteBuffer> outBuffers = new ArrayList<>();

			// Each non-null destination plane is exposed as linesize × plane height bytes; for
			// example, a 1920-byte linesize over 1080 rows gives 2,073,600 bytes.
			for (int i = 0; i < 4; i++) {
				Pointer buffer = dstData.getPointerAt(i);
				if (buffer != null && buffer.getPeer() != 0) {
					int planeHeight = this.outPixelFormat.isPlanar() ? this.outPixelFormat.planeHeight(i, this.outHeight) : this.outHeight;
					outBuffers.add(buffer.asByteBuffer(
							dstLinesize.atIndex(i).getBoxedInt() * planeHeight));
				}
			}

			MediaBufferBuilder outputBuilder = MediaBufferBuilder.fromPropagated(inputFrame);
			outputBuilder.setBuffers(outBuffers);
			outputBuilder.setMetadata(Track.class, this.configured);
			outputBuilder.setMetadata(de.lanteno.media.av.stream.Frame.class, resultFrame);

			// On success the image is not freed here; this callback on the output buffer calls
			// av_free on the allocated block.
			outputBuilder.setFlags(() -> {
				AVUtilLib.av_free(dstData.getPointer());
			});

			return outputBuilder.create();
		} catch (Exception e) {
			if (ret < 0) {
				STDLib.release(dstData.getPointer());
			}

			STDLib.release(dstData);

			throw e;
		} finally {
			STDLib.release(srcLinesize);
			STDLib.release(srcData);
			STDLib.release(dstLinesize);
		}
	}
	
	/**
	 * Builds the context, reads its current colour details, and writes them back with the
	 * coefficient tables for the input and output colorspaces and the enum ranges. Brightness,
	 * contrast and saturation keep the values the context already had.
	 */
	private void createSwsContext() {
		this.swsContext = SwsContext.getContext(this.inWidth,
				this.inHeight,
				this.inAvFormat,
				this.outWidth,
				this.outHeight,
				this.outAvFormat,
				this.flags.getValue(), null, null, null);

		if (FFScale.logger.isTraceEnabled()) {
			FFScale.logger.trace("colorspace details before sws_setColorspaceDetails:");
			this.logColorspaceDetails();
		}

		PPointer inv_table = PPointer.allocate(Integer.class);
		IntPointer srcRange = IntPointer.allocate();
		PPointer table = PPointer.allocate(Integer.class);
		IntPointer dstRange = IntPointer.allocate();
		IntPointer brightness = IntPointer.allocate();
		IntPointer contrast = IntPointer.allocate();
		IntPointer saturation = IntPointer.allocate();
		
		IntPointer srcRangePointer = IntPointer.of(new int[] { this.inSwsRange.value});
		IntPointer dstRangePointer = IntPointer.of(new int[] { this.outSwsRange.value});

		try {
			this.swsContext.sws_getColorspaceDetails(inv_table, srcRange, table, dstRange, brightness,
					contrast, saturation);

			int[] coefficients = new int[4];
			// sws_getCoefficients returns four ints for the given colorspace id; the input set is
			// passed as the first (inverse) table.
			SWScaleLib.sws_getCoefficients(this.inSwsColorspace.value).getInts(coefficients);

			int[] outCoefficients = new int[4];
			SWScaleLib.sws_getCoefficients(this.outSwsColorspace.value).getInts(outCoefficients);

			this.swsContext.sws_setColorspaceDetails(coefficients,
					srcRangePointer.getInt(),
					outCoefficients,
					dstRangePointer.getInt(),
					brightness.getInt(),
					contrast.getInt(),
					saturation.getInt());
		} finally {
			STDLib.release(inv_table);
			STDLib.release(srcRange);
			STDLib.release(table);
			STDLib.release(dstRange);
			STDLib.release(brightness);
			STDLib.release(contrast);
			STDLib.release(saturation);
			STDLib.release(srcRangePointer);
			STDLib.release(dstRangePointer);
		}

		if (FFScale.logger.isTraceEnabled()) {
			FFScale.logger.trace("colorspace details after sws_setColorspaceDetails:");
			this.logColorspaceDetails();
		}
	}
	
	/**
	 * Reads the context's current tables, logging the first four ints of each along with the
	 * ranges and adjustments.
	 */
	private void logColorspaceDetails() {
		PPointer inv_table = PPointer.allocate(Integer.class);
		IntPointer srcRange = IntPointer.allocate();
		PPointer table = PPointer.allocate(Integer.class);
		IntPointer dstRange = IntPointer.allocate();
		IntPointer brightness = IntPointer.allocate();
		IntPointer contrast = IntPointer.allocate();
		IntPointer saturation = IntPointer.allocate();

		try {
			this.swsContext.sws_getColorspaceDetails(inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
			int[] inv_tableValue = new int[4];
			inv_table.getPointer().asIntPointer().getInts(inv_tableValue);
			int[] tableValue = new int[4];
			table.getPointer().asIntPointer().getInts(tableValue);
			logger.debug("inv_table: " + Arrays.toString(inv_tableValue) + ", srcRange:" + srcRange.getInt() + ", table: " + Arrays.toString(tableValue) + ", dstRange: " + dstRange.getInt() + ", brightness: " + brightness.getInt() + ", contrast: " + contrast.getInt() + ", saturation: " + saturation.getInt());
		} finally {
			STDLib.release(inv_table);
			STDLib.release(srcRange);
			STDLib.release(table);
			STDLib.release(dstRange);
			STDLib.release(brightness);
			STDLib.release(contrast);
			STDLib.release(saturation);

		}
	}

	@Override
	public void dispose() {
		SwsContext.safeFreeSwsContext(this.swsContext);
	}

	@Override
	public String toString() {
		if (this.inPixelFormat == null) {
			return "FFScale <Not yet configured>";
		}

		return MoreObjects.toStringHelper(this)
				.add("inFormat", this.inAvFormat)
				.add("outFormat", this.outAvFormat)
				.add("inMatrix", this.inSwsColorspace)
				.add("outMatrix", this.outSwsColorspace)
				.add("inRange", this.inSwsRange)
				.add("outRange", this.outSwsRange)
				.add("inWidth", this.inWidth)
				.add("outWidth", this.outWidth)
				.add("inHeight", this.inHeight)
				.add("outHeight", this.outHeight)
				.omitNullValues()
				.toString();
	}
}
