/*
 * Pipeline filter that turns ARRIRAW frame buffers into interleaved 16-bit RGB frames. configure
 * must run first, because it creates the native decoder and the output track that decode relies
 * on. decode reads each frame's header, unpacks HDE-packed frames into a temporary native buffer,
 * and applies settings taken from that header. It then decodes into a new host image that the
 * returned buffer points into. dispose deletes the decoder.
 */
package de.lanteno.arriraw.decoder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.arriraw.ArriRawDecoderSettings;
import de.lanteno.arriraw.ArriRawDecoderSettings.ColourOrder;
import de.lanteno.arriraw.ArriRawGenericImage;
import de.lanteno.arriraw.ArriRawGenericImage.DataType;
import de.lanteno.arriraw.ArriRawGenericImage.ImageType;
import de.lanteno.arriraw.ArriRawImageDecoder;
import de.lanteno.arriraw.ArriRawLibrary;
import de.lanteno.arriraw.CodexHDE;
import de.lanteno.arriraw.CodexHDE.codex_hde_file_decode_context;
import de.lanteno.arriraw.MemoryTypes.MemoryType;
import de.lanteno.arriraw.RawImageMetadata;
import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.STDLib.ByteBufferAllocator;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.nio.ByteBuffer;
import java.util.List;

public class ArriRawToRgbConverter extends DecoderFilter {

	/**
	 * Output track built by configure; decode copies its colour range and pixel aspect ratio into
	 * every frame.
	 */
	private VideoTrack stream;
	/**
	 * Native decoder created in configure and reused by every decode call until dispose deletes
	 * it.
	 */
	private ArriRawImageDecoder decoder;

	public ArriRawToRgbConverter() {
		super(ByteBufferAllocator.getInstance(), PixelFormat.RGB48LE, DecodeResolution.FULL);
	}

	@Override
	public Decision configure(Track stream) {
		Preconditions.checkState(ArriRawLibrary.isAvailable(), "ArriSDK is not available");
		Preconditions.checkArgument(TrackPredicates.<Track>isVideoTrack().apply(stream), "Unsupported stream %s", stream);

		// The chosen format must come from getSupportedPixelFormats, which lists only RGB48LE.
		Preconditions.checkArgument(getSupportedPixelFormats().contains(getPixelFormat().getValue()));

		decoder = ArriRawImageDecoder.create();

		VideoTrack ari = (VideoTrack) stream;
		VideoStreamBuilder vsib = new VideoStreamBuilder();
		// The output track copies every property of the input track and overrides only the pixel
		// format and codec, so size and timing stay as the source reported them.
		vsib.copyFromVideoStream(ari);
		vsib.setPixelFormat(getPixelFormat().getValue());
		vsib.setCodec(Codec2.RAW_VIDEO);
		this.stream = vsib.buildVideoStream();
		return Decision.of(this.stream, Action.APPLY, Delivery.STANDARD);
	}

	@Override
	public MediaBuffer decode(MediaBuffer frame) {
		// Metadata, settings and the input image wrapper are per-frame native objects freed in the
		// finally block. The output image irgi2 is not freed there, because the returned buffer
		// points into it.
		RawImageMetadata rimd = RawImageMetadata.create();
		ArriRawDecoderSettings irdid = ArriRawDecoderSettings.create();
		ArriRawGenericImage irgi = ArriRawGenericImage.create(MemoryType.HOST_MEM);

		ByteBuffer buffer = frame.getBuffer(0);
		BytePointer ptr = BytePointer.fromByteBuffer(buffer);
		boolean wrappedHDE = false;

		try {
			long rawSize = buffer.limit();
			// The header is read from the packet as delivered, before any unpacking, so the magic
			// check below sees the packed form.
			decoder.readWithMetadata(rimd, ptr, rawSize);

			// HDE frames are unpacked into a newly allocated raw buffer first
			if (rimd.getArriFileHeader().rootInfo().MagicNum() == ArriFileHeaderV3.ARRI_HDE_MAGIC) {
				codex_hde_file_decode_context ctx = null;
				try {
					// An HDE-packed frame is unpacked into new native memory of the size the
					// context reports; from here on, rawSize and ptr describe the unpacked data.
					ctx = CodexHDE.createFileDecodeContext(BytePointer.fromByteBuffer(buffer), buffer.limit(), 1, false);
					rawSize = CodexHDE.getOutputSize(ctx);

					ptr = STDLib.malloc(rawSize).asBytePointer();
					// Set before the unpack call, so the finally block releases the allocation
					// even if the unpack throws.
					wrappedHDE = true;
					CodexHDE.executeFileDecode(ctx, ptr, rawSize, 0);
				} finally {
					// The context is destroyed only if creation returned a live native object.
					if (ctx != null && ctx.getPeer() != 0l) {
						CodexHDE.destroyFileDecodeContext(ctx);
					}
				}
			}

			irdid.loadFromFileHeaderUnscaled(rimd);
			// The colour order comes from the header's content info; when that value maps to no
			// known order, the D21 ALEXA order is used.
			irdid.setColourOrder2(
					ColourOrder.fromContentInformation(rimd.getArriFileHeader().imageContentInfo().ColorOrder())
					.orElse(ColourOrder.ARRIRAW_COLOUR_D21_ALEXA)
			);
			decoder.applySettings(irdid);

			// irgi is given the raw bytes by pointer and size, so they must stay live until
			// readImages returns; the HDE copy is freed only in the finally block, after that.
			irgi.mapRaw(ptr, rawSize);

			ArriRawGenericImage irgi2 = ArriRawGenericImage.create(MemoryType.HOST_MEM);
			irgi2.setImageType(ImageType.INTERLEAVED_RGB_16BIT);
			irgi2.setDataType(DataType.INTEGER_TYPE);
			// The decoder converts irgi into irgi2 as interleaved 16-bit integer RGB, using the
			// settings applied above.
			decoder.readImages(irgi2, irgi);

			Pointer data = irgi2.getData(MemoryType.HOST_MEM);

			VideoFrameBuilder fib = new VideoFrameBuilder();
			Source src = frame.getMetadata(Source.class);
			fib.setPts(src.getPts());
			fib.setDuration(src.getDuration());
			fib.setKeyFrame(true);
			fib.setWidth(irgi2.getWidth());
			fib.setHeight(irgi2.getHeight());
			fib.setColorRange(stream.getColorRange());
			fib.setSampleAspectRatio(stream.getPixelAspectRatio());
			// A single plane whose stride is the output's bytes per row; for example, a 3840-pixel
			// row of three 16-bit samples with no padding is 3840 × 6 = 23040 bytes.
			fib.setStrides(new int[] { (int)irgi2.getWidthInBytes() });

			MediaBufferBuilder mbb = new MediaBufferBuilder();
			mbb.setMetadata(Track.class, stream);
			mbb.setMetadata(Frame.class, fib.build());
			// The output buffer is a view of irgi2's host memory, widthInBytes × height bytes
			// long, and irgi2 is deleted through the setFlags callback rather than here.
			mbb.setBuffers(data.asByteBuffer(irgi2.getWidthInBytes() * irgi2.getHeight()));
			mbb.setFlags(() -> ArriRawGenericImage.delete(irgi2));
			return mbb.create();
		} finally {
			ArriRawGenericImage.delete(irgi);
			ArriRawDecoderSettings.destroy(irdid);
			RawImageMetadata.delete(rimd);
			if (wrappedHDE) {
				// Only memory allocated for HDE unpacking is released; otherwise ptr views the
				// input frame's buffer, which the input MediaBuffer still owns.
				STDLib.release(ptr);
			}
		}
	}

	@Override
	public void dispose() {
		ArriRawImageDecoder.delete(decoder);
	}

	@Override
	public List<PixelFormat> getSupportedPixelFormats() {
		return ImmutableList.of(PixelFormat.RGB48LE);
	}
}
