/*
 * Turns compressed CineForm samples into raw video frames through native decoder and metadata
 * handles. configure must run first and only once: it opens both handles and derives the raw
 * output stream description from the input stream. Each process call decodes one input buffer into
 * a freshly allocated pooled buffer, then attaches that description and per-frame parameters. On
 * the first sample, process also queries the native decoder for the row pitch and image size and
 * loads the sample's metadata; every later call reuses these. dispose closes both native handles.
 */
package de.lanteno.cineform.a;

import com.google.common.base.Preconditions;

import de.lanteno.cineform.CFHDDecoder;
import de.lanteno.cineform.CFHDMetadata;
import de.lanteno.cineform.CFHD_DecodedResolution;
import de.lanteno.cineform.CFHD_MetadataTrack;
import de.lanteno.cineform.CFHD_PixelFormat;
import de.lanteno.cineform.CFHD_SampleInfoTag;
import de.lanteno.cineform.CFHD_Stereo3DType;
import de.lanteno.cineform.CFHD_VideoSelect;
import de.lanteno.cineform.MetadataTag;
import de.lanteno.cineform.PrepareResult;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Decodes CineForm samples into raw frames in the pixel format read from getPixelFormat(). The
 * native decoder is set up from the first sample and reused for all later ones.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CineFormDecoder extends DecoderFilter {
	
	// Holds the raw output stream description, not the input stream; being non-null marks that
	// configure has run, and process copies width, height, aspect ratio and pixel format from it.
	private VideoStream sourceStream;
	
	// Native decoder handle, opened in configure and closed in dispose.
	private CFHDDecoder.CFHD_DecoderRef decoderRef;
	
	// Native metadata handle, opened in configure, filled from the first sample and closed in
	// dispose.
	private CFHDMetadata.CFHD_MetadataRef metadataRef;
	
	// Stays null until the first non-null buffer arrives, so it doubles as the "decoder prepared"
	// flag; supplies the decoded width and native pixel format.
	private PrepareResult decodeConfig;
	
	// Row pitch from getImagePitch, used both as the pitch passed to decodeSample and as the
	// single stride of every output frame.
	private int bufferSize;
	
	// Result of getImageSize, passed to bufferPool.allocate as the request for each output buffer.
	private long bufferKey;
	
	private Allocator bufferPool;
	
	private PixelFormat pixelFormat2;

	public CineFormDecoder() {
		super(STDLib.ByteBufferAllocator.getInstance(), PixelFormat.BGRA, DecodeResolution.FULL);
	}
	
	@Override
	public StageResult configure(Stream2 stream) {
		Preconditions.checkState(this.sourceStream == null, "Must only be called once");
		Preconditions.checkArgument(stream instanceof VideoStream, "Unsupported input stream " + stream.getClass().getName());
		
		// Allocator and pixel format are read once here, and process uses these captured values
		// for every sample.
		this.bufferPool = getAllocator().getValue();
		this.pixelFormat2 = getPixelFormat().getValue();
		this.decoderRef = CFHDDecoder.openDecoder();
		this.metadataRef = CFHDMetadata.openMetadata();
		
		// The output description keeps the input's other properties but switches to raw video in
		// the chosen pixel format, with no fourCC, bit rate -1 and an empty timestamp array.
		VideoStreamBuilder rawStreamBuilder = new VideoStreamBuilder();
		rawStreamBuilder.fromVideoStream(stream);
		rawStreamBuilder.setPixelFormat(getPixelFormat().getValue());
		rawStreamBuilder.setCodec(Codec2.RAW_VIDEO);
		rawStreamBuilder.setFourCC(null);
		rawStreamBuilder.setBitRate(-1L);
		rawStreamBuilder.setTimestamps(new long[0]);
		
		// Strips every extension type copied from the compressed input stream.
		for (Iterator iterator = rawStreamBuilder.getExtensionTypes().iterator(); iterator.hasNext();) {
			rawStreamBuilder.removeExtensionType((Class)iterator.next());
		}
				
		this.sourceStream = rawStreamBuilder.buildVideoStream();
		
		// Delivery is STANDARD because process answers each non-null input with exactly one
		// decoded frame.
		return StageResult.of(this.sourceStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.STANDARD);
	}

	@Override
	public MediaBuffer process(MediaBuffer buffer) {
		// A null buffer yields null, because decoding is synchronous and nothing is held back to
		// flush.
		if(buffer == null) {
			return null;
		}
		
		// Only buffer 0 is read, and the input size is its limit.
		ByteBuffer bytebuffer = buffer.getBuffer(0);
		BytePointer inputPointer = Pointer.fromByteBuffer(bytebuffer);
		long inputSize = bytebuffer.limit();
		
		if(decodeConfig == null) {
			// A pixel format with no CineForm equivalent makes checkNotNull throw
			// NullPointerException on the first sample.
			CFHD_PixelFormat decoderPixelFormat = CFHD_PixelFormat.fromPixelFormat(pixelFormat2);
			Preconditions.checkNotNull(decoderPixelFormat, "No matching cfhd pixelformat for " + pixelFormat2);
			
			// Width and height are passed as 0 and the first sample is supplied, so the decoder
			// takes the frame geometry from that sample.
			decodeConfig = CFHDDecoder.prepareToDecode(decoderRef, 0, 0, decoderPixelFormat.value(), CFHD_DecodedResolution.CFHD_DECODED_RESOLUTION_FULL.value(), 0, inputPointer, inputSize);
			bufferSize = CFHDDecoder.getImagePitch(decodeConfig.width, decodeConfig.pixelFormat);
			
			// Samples reporting 2 or more channels are rejected with IllegalArgumentException;
			// this check is made only for the first sample.
			Preconditions.checkArgument(CFHDDecoder.getSampleInfo(decoderRef, Pointer.fromByteBuffer(bytebuffer), bytebuffer.limit(), CFHD_SampleInfoTag.CFHD_SAMPLE_INFO_CHANNELS.value()) < 2, "Cineform 3D currently unsupported");
			
			// Uses the decoder's width but the stream description's height, with the default video
			// selection and stereo type.
			bufferKey = CFHDDecoder.getImageSize(decodeConfig.width, sourceStream.getHeight(), decodeConfig.pixelFormat, CFHD_VideoSelect.VIDEO_SELECT_DEFAULT.value(), CFHD_Stereo3DType.STEREO3D_TYPE_DEFAULT.value());
			// Loads metadata from the first sample, then enables all processing via
			// TAG_PROCESS_PATH and sets TAG_CPU_MAX to 0 on the decoder.
			CFHDMetadata.initSampleMetadata(metadataRef, CFHD_MetadataTrack.METADATATYPE_ORIGINAL.value(), Pointer.fromByteBuffer(bytebuffer), bytebuffer.limit());
			CFHDDecoder.setActiveMetadata(decoderRef, metadataRef, MetadataTag.TAG_PROCESS_PATH.value(), CFHDMetadata.processingAllOn);
			CFHDDecoder.setActiveMetadata(decoderRef, metadataRef, MetadataTag.TAG_CPU_MAX.value(), 0);
		}

		// Every sample, the first one included, gets a new pooled buffer of bufferKey size.
		ByteBuffer outputBuffer = bufferPool.allocate(bufferKey);
		CFHDDecoder.decodeSample(decoderRef, Pointer.fromByteBuffer(bytebuffer), bytebuffer.limit(), Pointer.fromByteBuffer(outputBuffer), bufferSize);
		
		MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
		mediaBufferBuilder.setBuffers(outputBuffer);
		// The callback returns outputBuffer to bufferPool; it is the only place in this class that
		// gives output buffers back.
		mediaBufferBuilder.setFlags(
			()->{
				bufferPool.release(outputBuffer);
			}
		);
		
		mediaBufferBuilder.setMetadata(Stream2.class, sourceStream);
		
		// Every decoded frame is a single plane with stride bufferSize, marked as a key I-frame,
		// and keeps the input buffer's pts.
		VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
		frameBuilder.setWidth(sourceStream.getWidth());
		frameBuilder.setHeight(sourceStream.getHeight());
		frameBuilder.setSampleAspectRatio(sourceStream.getPixelAspectRatio());
		frameBuilder.setPixelFormat(sourceStream.getPixelFormat());
		frameBuilder.setStrides(new int[] {bufferSize});
		frameBuilder.setKeyFrame(true);
		frameBuilder.setType(FrameType.I);
		frameBuilder.setPts(buffer.getPts());
		
		mediaBufferBuilder.setMetadata(FrameParameters.class, frameBuilder.build());
		
		return mediaBufferBuilder.create();
	}

	@Override
	public void dispose() {
		CFHDDecoder.closeDecoder(decoderRef);
		CFHDMetadata.closeMetadata(metadataRef);
	}
	
}
