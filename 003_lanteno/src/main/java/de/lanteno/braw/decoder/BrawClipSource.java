/*
 * Pipeline source that emits timed packets for a BRAW file. The constructor opens the clip through
 * the SDK factory, builds BrawClipMetadata, keeps only the audio interface and releases the clip
 * and codec. prepare registers the tracks that pass the stream filter, and each produce call
 * serves whichever active track the local state picks next. Video packets carry a one-byte payload
 * plus frame timing, while audio packets carry up to one video frame of PCM samples read into
 * aligned native memory. Seeks are stored as a frame index and applied at the next produce; reset
 * rewinds both positions and dispose releases the audio interface.
 */
package de.lanteno.braw.decoder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.braw.IBlackmagicRaw;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawClipAudio;
import de.lanteno.braw.IBlackmagicRawFactory;
import de.lanteno.braw.IID;
import de.lanteno.braw.IUnknown;
import de.lanteno.braw.RawException;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.file.FileHelper;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.io.File;
import java.nio.ByteBuffer;

public class BrawClipSource extends PipelineElement implements Pipeline {

	private IBlackmagicRawFactory factory;
	private IBlackmagicRawClipAudio audioClip;
	private BrawClipMetadata clipMetadata;

	/**
	 * Video position is a frame index (ticks of the one-frame timebase).
	 */
	private long videoPosition;
	/**
	 * Audio position is a sample index on the audio track's 1/sampleRate timebase.
	 */
	private long audioPosition;

	/**
	 * -1 means no seek pending; written by setPendingSeek() and applied only at the start of produce().
	 */
	private volatile long pendingSeek = -1;

	private VideoTrack videoTrack;
	private Picture audioTrack;

	/**
	 * Only a ChannelSource is accepted; anything else fails the precondition with
	 * IllegalArgumentException.
	 */
	private BrawClipSource(InputSource2 source) {
		videoPosition = 0;
		audioPosition = 0;
		Preconditions.checkArgument(source instanceof ChannelSource);
		File file = FileHelper.contentToFile((ChannelSource) source);
		factory = BlackmagicRawAPIDispatch.getFactory();

		IBlackmagicRaw codec = null;
		IBlackmagicRawClip clip = null;
		try {
			codec = factory.createCodec();
			clip = codec.openClip(file.getAbsolutePath());
			try {
				// A clip without audio makes this lookup throw, leaving audioClip null and the
				// clip without an audio track.
				audioClip = (IBlackmagicRawClipAudio) clip.getInterface(IID.IID_IBlackmagicRawClipAudio);
			}
			catch (RawException rawEx) {
				// ignore
			}
			// Metadata is built while the clip is still open because it reads everything from it;
			// the finally block then releases clip and codec even if this throws.
			clipMetadata = new BrawClipMetadata(file, clip, audioClip);
		}
		finally {
			IUnknown.releaseQuietly(clip);
			IUnknown.releaseQuietly(codec);
		}
	}

	@Override
	protected void prepare() {
		StreamConfigurator config = getStreamView();

		// Both track fields are set whether or not the filter accepts them, so isStreamActive
		// still recognizes a filtered-out track.
		videoTrack = clipMetadata.getVideoTrack();
		if (((Predicate) getStreamFilter().getValue()).apply(videoTrack)) {
			config.addStream(videoTrack);
		}

		// May be null when the metadata built no audio track.
		audioTrack = clipMetadata.getPrimaryPicture();
		if (audioTrack != null && ((Predicate) getStreamFilter().getValue()).apply(audioTrack)) {
			config.addStream(audioTrack);
		}
	}

	public static BrawClipSource open(InputSource2 source) {
		// Throws IllegalStateException when the SDK is not loaded.
		Preconditions.checkState(BlackmagicRawAPIDispatch.isLoaded(), "Blackmagic raw sdk not available");
		return new BrawClipSource(source);
	}

	@Override
	public MediaFile getOutputConfig() {
		return clipMetadata;
	}

	@Override
	public void setPendingSeek(RationalTime seekTime) {
		Preconditions.checkNotNull(seekTime);
		// Converted to the video timebase, the tick count is a frame index; 2 s at 25 fps becomes
		// 50.
		pendingSeek = seekTime.convertTo(clipMetadata.getVideoTrack().getTimeBase()).ticks;
	}

	@Override
	public void addStream(Track track) {
		// no change allowed
	}

	@Override
	public void removeStream(Track track) {
		// no change allowed; only the element's queued buffers of the track are released
		super.removeStream(track);
	}

	@Override
	public boolean isStreamActive(Track track) {
		return track != null && (track.equals(audioTrack) || track.equals(videoTrack));
	}

	@Override
	protected synchronized MediaBuffer produce() {
		// The seek is applied here, under the produce lock, and the audio sample position is
		// derived from the frame index; frame 50 at 25 fps with 48 kHz audio gives 2 s, i.e.
		// 96,000 samples.
		if (pendingSeek != -1) {
			videoPosition = pendingSeek;
			if (audioTrack != null) {
				audioPosition = RationalTime//
						.ofFrameRate(videoPosition, videoTrack.getFrameRate())//
						.convertTo(audioTrack.getTimeBase())//
						.ticks;
			}
			pendingSeek = -1;
		}

		// The local state decides which active stream receives the next buffer.
		Track selectedTrack = getLocalState().setStreams(getOutputStreams()).nextStream();

		MediaType mediaType = selectedTrack.getMediaType();
		if (MediaType.VIDEO == mediaType) {
			// End of stream once every frame in the clip has been emitted.
			if (videoPosition >= clipMetadata.getFrameCount()) {
				return FlowControl.createEos(videoTrack);
			}
			RationalTime pts = RationalTime.of(videoPosition, videoTrack.getTimeBase());
			RationalTime duration = RationalTime.ofFrameRate(1, videoTrack.getFrameRate());

			MediaBufferBuilder mediaBuilder = new MediaBufferBuilder();
			mediaBuilder.setMetadata(Track.class, videoTrack);
			mediaBuilder.setPts(pts);
			mediaBuilder.setDuration(duration);
			mediaBuilder.setMetadata(FlowControl.class, FlowControl.DATA);
			// The payload is a single zero byte; the frame is identified by its pts.
			mediaBuilder.setBuffers(ByteBuffer.wrap(new byte[] { 0 }));

			PacketBuilder pb = new PacketBuilder();
			pb.setPts(pts);
			pb.setDts(pts);
			pb.setDuration(duration);
			pb.setKeyFrame(true);
			pb.setOffset(-1);

			mediaBuilder.setMetadata(Source.class, pb.build());

			videoPosition++;
			return mediaBuilder.create();
		}
		else if (audioTrack != null && MediaType.AUDIO == mediaType) {
			// Plane count is used as the channel count, and bytes per sample come from the bit
			// width, e.g. 24 bits gives 3.
			final int channels = audioTrack.getChannelLayout().getPlaneCount();
			final int bytesPerSample = audioTrack.getSampleFormat().getBitWidth() / Byte.SIZE;

			if (audioPosition >= clipMetadata.getAudioSampleCount()) {
				return FlowControl.createEos(audioTrack);
			}
			RationalTime pts = RationalTime.of(audioPosition, audioTrack.getTimeBase());

			MediaBufferBuilder mediaBuilder = new MediaBufferBuilder();
			mediaBuilder.setMetadata(Track.class, audioTrack);
			mediaBuilder.setPts(pts);
			// Each audio packet holds at most one video frame of samples: 1/25 s at 48 kHz is
			// 1,920 samples.
			long maxSamplesToRead = RationalTime //
					.ofFrameRate(1, videoTrack.getFrameRate()) //
					.convertTo(audioTrack.getTimeBase()).ticks;

			// align memory to 512 bytes
			long alignment = 512;

			// increase buffer size to be nearest multiple of alignment
			long bytes = channels * bytesPerSample;
			// Rounds up to a multiple of 512: 2 channels × 3 bytes × 1,920 = 11,520, and (11,520 +
			// 511) / 512 × 512 = 11,776.
			long bufferSize = (bytes * maxSamplesToRead + (alignment - 1)) / alignment * alignment;

			// The native allocation is not freed here; the lambda passed to setFlags frees it.
			final BytePointer buffer = STDLib.alignedMalloc(bufferSize, alignment).asBytePointer();

			RationalTime duration = RationalTime.of(maxSamplesToRead, audioTrack.getTimeBase());
			// Near the end of the clip fewer bytes may come back, so the buffer view below is
			// limited to bytesRead.
			long bytesRead = audioClip.getSamples(audioPosition, buffer, (int) bufferSize,
					(int) maxSamplesToRead).bytesRead;

			mediaBuilder.setMetadata(FlowControl.class, FlowControl.DATA);
			mediaBuilder.setBuffers(buffer.asByteBuffer(bytesRead));
			mediaBuilder.setFlags(() -> STDLib.alignedFreeNullable(buffer));
			mediaBuilder.setDuration(duration);

			PacketBuilder pb = new PacketBuilder();
			pb.setPts(pts);
			pb.setDts(pts);
			pb.setDuration(duration);
			pb.setKeyFrame(true);
			pb.setOffset(-1);

			mediaBuilder.setMetadata(Source.class, pb.build());

			// The position advances by the whole samples actually read, e.g. 11,520 / 6 = 1,920.
			audioPosition += bytesRead / (channels * bytesPerSample);
			return mediaBuilder.create();
		}
		else {
			// Reached for any other media type, or for audio when the clip has no audio track.
			throw new IllegalStateException("Unsupported stream: " + selectedTrack);
		}
	}

	@Override
	public synchronized void reset() {
		videoPosition = 0;
		audioPosition = 0;
		super.reset();
	}

	@Override
	public synchronized void dispose() {
		// Releases the audio interface kept from the constructor and stores the result of
		// releaseQuietly in the field.
		audioClip = (IBlackmagicRawClipAudio) IUnknown.releaseQuietly(audioClip);
	}
}
