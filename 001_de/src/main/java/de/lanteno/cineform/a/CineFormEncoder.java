/*
 * Encodes raw V210, UYVY422 or NV12 frames to CineForm through a native, multi-threaded encoder
 * pool. configure checks the input format and frame dimensions, opens the metadata and the pool,
 * and builds the CFHD output description. On its first call, process prepares and starts the pool.
 * Each call then collects at most one finished sample and submits the current frame under a rising
 * index. Input frames stay retained in pendingFrames until the sample carrying their index comes
 * back. After the last frame, the caller has to keep calling process(null) until it returns null
 * to drain the queue. dispose frees the pool, the metadata and any frames still pending.
 */
package de.lanteno.cineform.a;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.cineform.CFHDEncoder;
import de.lanteno.cineform.CFHDMetadata;
import de.lanteno.cineform.CFHD_EncodedFormat;
import de.lanteno.cineform.CFHD_EncodingFlags;
import de.lanteno.cineform.CFHD_EncodingQuality;
import de.lanteno.cineform.CFHD_PixelFormat;
import de.lanteno.cineform.PendingBuffer;
import de.lanteno.cineform.MetadataTag;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.EncoderInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CineFormEncoder extends EncoderConfigFilter {

	// Lists the same three pixel formats that configure accepts, and is marked not lossless.
	public static VideoEncoder codecInfo = new CineFormCodecInfo(Codec2.CFHD, "GoPro CineForm", "GoPro CineForm", Lists.newArrayList(PixelFormat.UYVY422, PixelFormat.NV12, PixelFormat.V210), false);
	
	// Set once the pool has been prepared and started in the first process call.
	private boolean initialized = false;
	
	private CFHDEncoder.CFHD_EncoderPoolRef encoderPool;
	
	private CFHDMetadata.CFHD_MetadataRef metadataRef;
	
	private VideoStream videoStream;
	
	private VideoStream inputStream;
	
	private PixelFormat inputPixelFormat;
	
	// Index for the next submitted frame; it rises by one per non-null input and comes back as
	// sample.index.
	private int frameCount;
	
	// Maps submitted index to the retained input frame; its size is the number of jobs in flight,
	// compared against the queue length.
	private Map<Integer, MediaBuffer> pendingFrames = new HashMap<Integer, MediaBuffer>();
	
	private Attribute2<Integer> threadCountSetting = AttributeFactory.create("encoderThreadCount", Runtime.getRuntime().availableProcessors(), false, Integer.class, this);
	
	// Defaults to twice the thread count read at construction time, for example 16 with 8
	// processors.
	private Attribute2<Integer> queueLengthSetting = AttributeFactory.create("jobQueueLength", threadCountSetting.getValue() * 2, false, Integer.class, this);

	@Override
	public StageResult configure(Stream2 stream) {
		Preconditions.checkArgument(stream instanceof VideoStream);
		inputStream = (VideoStream) stream;
		inputPixelFormat = inputStream.getPixelFormat();
		// Non-video streams and other pixel formats throw IllegalArgumentException.
		Preconditions.checkArgument(inputPixelFormat == PixelFormat.V210 || inputPixelFormat == PixelFormat.UYVY422 || inputPixelFormat == PixelFormat.NV12);
		
		// The pool is created with the configured thread count and queue length, and the metadata
		// is attached and given one video channel before the pool is prepared.
		metadataRef = CFHDEncoder.openMetadata();
		encoderPool = CFHDEncoder.createEncoderPool(threadCountSetting.getValue(), queueLengthSetting.getValue(), null);
		CFHDEncoder.attachEncoderPoolMetadata(encoderPool, metadataRef);
		CFHDEncoder.addIntMetadata(metadataRef, MetadataTag.TAG_VIDEO_CHANNELS.value(), 1, false);

		VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
		streamBuilder.fromVideoStream(stream);
		// YUV422P10LE describes the encoded output, matching the YUV 4:2:2 encoded format
		// requested in process.
		streamBuilder.setPixelFormat(PixelFormat.YUV422P10LE);
		streamBuilder.setCodec(VideoCodec.CFHD);
		streamBuilder.setFourCC(FourCC.of("CFHD"));
		streamBuilder.addExtensionType(EncoderInfo.class, EncoderInfo.parse("GoPro CineForm"));
		
		this.videoStream = streamBuilder.buildVideoStream();
		
		// For example, 1920x1080 passes (1920 % 16 = 0 and 1080 % 8 = 0), while 720x486 fails the
		// height check because 486 % 8 = 6.
		Preconditions.checkArgument(this.videoStream.getWidth() % 16 == 0, "Unsupported frame dimension (%sx%s), cineform requires width divisible by 16", this.videoStream.getWidth(), this.videoStream.getHeight());
		Preconditions.checkArgument(this.videoStream.getHeight() % 8  == 0, "Unsupported frame dimension (%sx%s), cineform requires height divisible by 8", this.videoStream.getWidth(), this.videoStream.getHeight());
		
		// DELAY because an encoded sample returns one or more calls after its frame was submitted.
		return StageResult.of(this.videoStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}
	
	@Override
	public MediaBuffer process(MediaBuffer buffer) {
		// Flushing with nothing in flight returns null, which tells the caller the encoder is
		// drained.
		if(buffer == null && pendingFrames.isEmpty()) {
			return null;
		}
		
		if(!initialized) {
			int encodingFlags = CFHD_EncodingFlags.CFHD_ENCODING_FLAGS_NONE.value();
			// The SMPTE170M color matrix adds the 601 flag; any other matrix encodes with no
			// flags.
			if(ColorMatrix.SMPTE170M.equals(inputStream.getColorMatrix())) {
				encodingFlags |= CFHD_EncodingFlags.CFHD_ENCODING_FLAGS_YUV_601.value();
			}
			
			CFHDEncoder.prepareEncoderPool(
					encoderPool, 
					videoStream.getWidth(), 
					videoStream.getHeight(), 
					CFHD_PixelFormat.fromPixelFormat(inputPixelFormat).value(), 
					CFHD_EncodedFormat.CFHD_ENCODED_FORMAT_YUV_422.value(), 
					encodingFlags, 
					CFHD_EncodingQuality.CFHD_ENCODING_QUALITY_FILMSCAN1.value());
			// The metadata is attached again after prepareEncoderPool, and the pool is started
			// only after that.
			CFHDEncoder.attachEncoderPoolMetadata(encoderPool, metadataRef);
			CFHDEncoder.startEncoderPool(encoderPool);
			
			initialized = true;
		}
		
		// Block for a finished sample when flushing or when the job queue is full
		PendingBuffer sample = buffer != null && (pendingFrames.size() < queueLengthSetting.getValue()) ? 
				CFHDEncoder.testForSample(this.encoderPool) :
				CFHDEncoder.waitForSample(this.encoderPool);
		
		// With a queue length of 16, a call finding 15 frames pending only polls and may collect
		// nothing, while one finding 16 pending, or flushing, waits for a sample.
		MediaBuffer output = null;
		if(sample != null) {
			MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
			mediaBufferBuilder.setMetadata(Stream2.class, videoStream);
			
			// The returned index finds the matching input frame, whose timing is copied to the
			// packet.
			MediaBuffer inputFrame = pendingFrames.remove(sample.index);
			
			PacketBuilder packetBuilder = new PacketBuilder();
			// dts equals pts and every packet is a key frame, since each encoded sample is marked
			// as a key frame.
			packetBuilder.setPts(inputFrame.getPts());
			packetBuilder.setDts(inputFrame.getPts());
			packetBuilder.setDuration(inputFrame.getDuration());
			packetBuilder.setKeyFrame(true);
			mediaBufferBuilder.setMetadata(Sample.class, packetBuilder.build());
			
			//Release frames payload now
			inputFrame.release();
			
			// The encoded bytes stay in the native sample buffer, which the callback hands back to
			// the pool.
			ByteBuffer encodedBuffer = CFHDEncoder.getEncodedSample(sample.buffer);
			mediaBufferBuilder.setBuffers(encodedBuffer);
			mediaBufferBuilder.setFlags(
				()->{
					CFHDEncoder.releaseSampleBuffer(encoderPool, sample.buffer);
				}
			);
			
			output = mediaBufferBuilder.create();
		}
		
		// During flushing, no new frame is submitted; the caller repeats until the check at the
		// top returns null.
		if(buffer == null) {
			return output;
		}
		
		// The variable named quantization holds the stride of plane 0 and is passed to
		// encodeAsyncSample.
		int quantization = buffer.getMetadata(FrameParameters.class).getStride(0);
		ByteBuffer inputBuffer = buffer.getBuffer(0);
		
		// The shared metadata is tagged with this frame's number just before the frame is
		// submitted with the same index.
		CFHDEncoder.addIntMetadata(this.metadataRef, MetadataTag.TAG_UNIQUE_FRAMENUM.value(), frameCount, false);
		CFHDEncoder.encodeAsyncSample(encoderPool, frameCount, Pointer.fromByteBuffer(inputBuffer), quantization, metadataRef);
		
		// The frame is retained until its sample returns, because the native pool reads its buffer
		// asynchronously; the post-increment stores the first frame under 0.
		pendingFrames.put(frameCount++, buffer.retain());
		
		// The output, if any, belongs to an earlier frame.
		return output;
	}

	@Override
	public void dispose() {
		// The pool is released before the retained frames that were still in flight.
		CFHDEncoder.releaseEncoderPool(encoderPool);
		CFHDEncoder.closeMetadata(metadataRef);
		for (MediaBuffer frame : pendingFrames.values()) {
			frame.release();
		}
		pendingFrames.clear();
	}
}
