/*
 * Reads a clip file as a pipeline source that emits one video track and, when the clip has audio,
 * one audio track, both described by ClipSourceInfo. Video buffers carry only a placeholder byte,
 * with the frame index as pts, and leave decoding to a later filter such as ClipDecoder. Audio is
 * decoded here in blocks one video frame long. Both positions advance in produce; a seek from
 * setPendingSeek is stored and applied at the start of the next produce call. After dispose
 * releases the clip, produce returns end of stream.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.file.FileHelper;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.red.Clip;
import de.lanteno.red.LoadStatus;

import java.io.File;
import java.nio.ByteBuffer;

public class ClipSource extends PipelineElement implements Pipeline {

	private Clip clip;
	private final ClipSourceInfo info;

	/**
	 * Next video frame index; it equals the pts in ticks because the video time base is one tick
	 * per frame.
	 */
	private long videoPosition = 0;
	/**
	 * Next audio sample index, in the audio track's 1/sample-rate time base.
	 */
	private long audioSample = 0;
	/**
	 * -1 means no seek is pending. It is volatile because setPendingSeek may run on another thread; produce
	 * applies the value on its next call.
	 */
	private volatile long pendingSeek = -1;
	private VideoTrack videoStream;
	private Picture audioStream;

	private ClipSource(InputSource2 input) {

		// Only channel sources are accepted, because the clip is opened from a file path.
		Preconditions.checkArgument(input instanceof ChannelSource);
		File file = FileHelper.contentToFile((ChannelSource)input);

		clip = Clip.open(file.getAbsolutePath());

		// On a failed load the clip is released before throwing, so the constructor never leaves
		// it open; the message carries the load status.
		if (clip.getStatus() != LoadStatus.LSClipLoaded) {
			LoadStatus status = clip.getStatus();
			clip = Clip.safeRelease(clip);
			throw new IllegalStateException(String.format("Failed to load clip: %s", status));
		}

		info = new ClipSourceInfo(file, clip);
	}

	@Override
	protected void prepare() {

		StreamConfigurator cfg = getStreamView();

		videoStream = info.getVideoTrack();
		// A track is offered only if the stream filter accepts it, and the audio track may be
		// absent when the clip has no audio blocks.
		if (getStreamFilter().getValue().apply(videoStream))
			cfg.addStream(videoStream);

		audioStream = info.getPrimaryPicture();
		if (audioStream != null && getStreamFilter().getValue().apply(audioStream))
			cfg.addStream(audioStream);
	}

	public static ClipSource open(InputSource2 input) {
		return new ClipSource(input);
	}

	@Override
	public MediaFile getOutputConfig() {
		return info;
	}

	@Override
	public void setPendingSeek(RationalTime position) {

		Preconditions.checkNotNull(position);
		// Converting to the video time base gives a frame index: 2.5 s at 24 fps becomes 60.
		long dstTicks = position.convertTo(info.getVideoTrack().getTimeBase()).ticks;
		pendingSeek = dstTicks;
	}

	/**
	 * The stream set is fixed in prepare, so added streams are ignored.
	 */
	@Override
	public void addStream(Track stream) {
	}

	@Override
	public void removeStream(Track stream) {
		super.removeStream(stream);
	}

	@Override
	public boolean isStreamActive(Track track) {
		return track != null && (track.equals(audioStream) || track.equals(videoStream));
	}

	@Override
	protected synchronized MediaBuffer produce() {

		if (pendingSeek != -1) {
			videoPosition = pendingSeek;
			if (audioStream != null) {
				// The audio position is derived from the video frame: frame 48 at 24 fps is 2 s,
				// which at 48 kHz is sample 96000.
				audioSample = RationalTime.ofFrameRate(videoPosition, videoStream.getFrameRate())
								.convertTo(audioStream.getTimeBase()).ticks;
			}
			pendingSeek = -1;
		}

		// The local state picks the track to serve on each call from the output streams, so video
		// and audio buffers interleave as it decides.
		Track t = getLocalState().setStreams(getOutputStreams()).nextStream();
		MediaType t2 = t.getMediaType();

		if (MediaType.VIDEO == t2) {

			if (clip == null || videoPosition >= clip.videoFrameCount())
				return FlowControl.createEos(videoStream);

			RationalTime ts = RationalTime.of(videoPosition, videoStream.getTimeBase());
			RationalTime dur = RationalTime.ofFrameRate(1, videoStream.getFrameRate());

			MediaBufferBuilder b = new MediaBufferBuilder();
			b.setMetadata(Track.class, videoStream);
			b.setPts(ts);
			b.setDuration(dur);
			b.setMetadata(FlowControl.class, FlowControl.DATA);

			// one-byte placeholder payload
			b.setBuffers(ByteBuffer.wrap(new byte[]{0}));

			PacketBuilder pb = new PacketBuilder();
			pb.setPts(ts);
			pb.setDts(ts);
			pb.setDuration(dur);
			pb.setKeyFrame(true);
			pb.setOffset(-1);
			b.setMetadata(Source.class, pb.build());

			++videoPosition;

			return b.create();
		}
		else if (audioStream != null && MediaType.AUDIO == t2) {

			int channelCount = audioStream.getChannelLayout().getPlaneCount();
			int bytesPerSample = audioStream.getSampleFormat().getBitWidth() / 8;

			if (clip == null || audioSample >= clip.audioSampleCount())
				return FlowControl.createEos(audioStream);

			RationalTime ts = RationalTime.of(audioSample, audioStream.getTimeBase());

			MediaBufferBuilder b = new MediaBufferBuilder();
			b.setMetadata(Track.class, audioStream);
			b.setPts(ts);

			// One video frame of audio: at 48 kHz and 24 fps that is 2000 samples. With 2 channels
			// of 4 bytes that makes 16000 bytes, rounded up to 16384, the next multiple of 512.
			long sampleCountPerVideoFrame = RationalTime.ofFrameRate(1, videoStream.getFrameRate())
							.convertTo(audioStream.getTimeBase()).ticks;
			long alignedBufferSize512 = (sampleCountPerVideoFrame * channelCount * bytesPerSample + 511) / 512 * 512;
			BytePointer buffer = STDLib.alignedMalloc(alignedBufferSize512, 512).asBytePointer();

			RationalTime dur = RationalTime.of(sampleCountPerVideoFrame, audioStream.getTimeBase());
			// decodeAudio returns a sample count, which is scaled to bytes here; the buffer view
			// uses this decoded size, not the allocated one.
			long writtenBytes = clip.decodeAudio(audioSample, sampleCountPerVideoFrame, buffer, alignedBufferSize512) * channelCount * bytesPerSample;

			b.setMetadata(FlowControl.class, FlowControl.DATA);
			b.setBuffers(buffer.asByteBuffer(writtenBytes));
			b.setFlags(()->STDLib.alignedFreeNullable(buffer));
			b.setDuration(dur);

			PacketBuilder pb = new PacketBuilder();
			pb.setPts(ts);
			pb.setDts(ts);
			pb.setDuration(dur);
			pb.setKeyFrame(true);
			pb.setOffset(-1);
			b.setMetadata(Source.class, pb.build());

			// Advances by the samples actually decoded, which is the return value of decodeAudio,
			// not the requested count.
			audioSample += writtenBytes / ((long)channelCount * bytesPerSample);

			return b.create();
		}

		throw new IllegalStateException("Unsupported stream: " + t);
	}

	@Override
	public synchronized void reset() {

		// Rewinds both tracks to the start; a seek still pending is applied by the next produce.
		videoPosition = 0;
		audioSample = 0;

		super.reset();
	}

	@Override
	public synchronized void dispose() {
		clip = Clip.safeRelease(clip);
	}

}
