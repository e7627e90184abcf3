/*
 * Turns an R3D clip, opened through its index file, into a pipeline source with a video stream
 * and, if the clip has one, an audio stream. Each produceFrame call asks the stream selector which
 * stream to feed next. Video frames carry only timing and a one-byte payload. Audio frames are
 * read from the clip into an aligned native buffer. Two counters track the next video frame and
 * the next audio sample, and a seek only records its target, which the next produceFrame applies.
 * produceFrame, reset and dispose are synchronized on the instance.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineOutput;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.AvMetadataHolder;
import de.lanteno.media.av.stream.FrameInfoHandle;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.impl.FrameInfoHandleBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.red.Clip;
import de.lanteno.red.LoadStatus;
import de.lanteno.resource.MediaSource;
import de.lanteno.resource.ResourceEntry;
import de.lanteno.resource.file.IndexStore;

import java.io.File;
import java.nio.ByteBuffer;

public class ClipPipelineSource extends Pipeline
		implements PipelineStage {

	/**
	 * Next video frame to emit, used as the pts in the video stream's timebase and checked against
	 * the clip's video frame count.
	 */
	private long videoSampleIndex = 0;
	/**
	 * Next audio sample to read, in the audio timebase; it grows by the samples actually read, not
	 * by the samples requested.
	 */
	private long audioSampleIndex = 0;
	/**
	 * Seek target, or -1 when none is pending; volatile because seek is not synchronized while
	 * produceFrame reads and clears it.
	 */
	private volatile long pendingSeekFrame = -1;

	private Clip clip;
	private ClipTrackSource source;

	private MediaStream videoStream;
	private AudioStreamInfo audioStream;

	/**
	 * Requires a ResourceEntry, since the index file is found from it; if the clip does not report
	 * LSClipLoaded it is released and an IllegalStateException is thrown, so a constructed
	 * instance holds a loaded clip.
	 */
	private ClipPipelineSource(MediaSource s) {
		super();

		Preconditions.checkArgument(s instanceof ResourceEntry);
		File indexFile = IndexStore.toFile((ResourceEntry) s);

		this.clip = Clip.open(indexFile.getAbsolutePath());
		if (this.clip.status() != LoadStatus.LSClipLoaded) {
			this.clip = Clip.release(this.clip);
			throw new IllegalStateException(String.format(
					"Failed to load clip: %s", this.clip.status()));
		}

		this.source = new ClipTrackSource(indexFile, this.clip);
	}

	@Override
	protected void initStreams() {
		// A stream is published only if the pipeline's stream filter accepts it; the audio stream
		// may be null and is then skipped.
		PipelineOutput out = this.output();
		this.videoStream = this.source.videoStream();
		if (((Predicate) streamFilter().get()).apply(this.videoStream)) {
			out.addStream(this.videoStream);
		}
		this.audioStream = this.source.audioStream();
		if (this.audioStream != null && ((Predicate) streamFilter().get()).apply(this.audioStream)) {
			out.addStream(this.audioStream);
		}
	}

	public static ClipPipelineSource open(MediaSource s) {
		return new ClipPipelineSource(s);
	}

	@Override
	public AvMetadataHolder mediaInfo() {
		return source;
	}

	@Override
	public void seek(AvMetadata position) {
		// Only records the target; the position is rescaled to the video timebase and its value
		// becomes the next video index in produceFrame.
		Preconditions.checkNotNull(position);
		this.pendingSeekFrame = position
				.rescale(this.source.videoStream().timebase()).value;
	}

	@Override
	public void activateStream(StreamInfo s) {
	}

	@Override
	public void deactivateStream(StreamInfo s) {
	}

	@Override
	public boolean providesStream(StreamInfo s) {
		return s != null
				&& (s.equals(this.audioStream) || s.equals(this.videoStream));
	}

	@Override
	protected synchronized AvProfiler produceFrame() {

		// Audio follows video: the frame number is read as a count of frame durations and rescaled
		// to the audio timebase, so frame 48 at 24 fps with 48000 Hz audio gives sample 96000;
		// clearing the field applies each seek once.
		if (this.pendingSeekFrame != -1) {
			videoSampleIndex = this.pendingSeekFrame;
			if (this.audioStream != null) {
				audioSampleIndex = AvMetadata.of(
						videoSampleIndex, this.videoStream.frameTimebase())
						.rescale(this.audioStream.timebase()).value;
			}
			this.pendingSeekFrame = -1;
		}

		StreamInfo desiredStream = streamSelector()
				.select(streamPositions()).stream();

		MediaType mt = desiredStream.mediaType();
		if (MediaType.VIDEO == mt) {
			// End of stream once the index passes the last frame or no clip is held.
			if (this.clip == null
					|| videoSampleIndex >= this.clip.videoFrameCount()) {
				return FlowControl.endOfStream(this.videoStream);
			}

			AvMetadata pts = AvMetadata
					.of(videoSampleIndex, this.videoStream.timebase());
			AvMetadata duration = AvMetadata.of(1,
					this.videoStream.frameTimebase());
			// placeholder payload, the frame is decoded later from the clip
			byte[] output = new byte[]{0};

			FrameBuilder fb = new FrameBuilder();
			fb.put(StreamInfo.class, this.videoStream);
			fb.pts(pts);
			fb.duration(duration);
			fb.put(FlowControl.class, FlowControl.DATA);
			fb.data(ByteBuffer.wrap(output));

			FrameInfoHandleBuilder frameInfoBuilder = new FrameInfoHandleBuilder();
			frameInfoBuilder.dts(pts);
			frameInfoBuilder.pts(pts);
			frameInfoBuilder.duration(duration);
			frameInfoBuilder.keyFrame(true);
			frameInfoBuilder.position(-1);
			FrameInfoHandle frameInfo = frameInfoBuilder.build();
			fb.put(FrameInfoHandle.class, frameInfo);

			videoSampleIndex += 1;

			return fb.build();
		} else {
			// Any stream that is not video must be audio, and only while an audio stream exists.
			if (this.audioStream == null || MediaType.AUDIO != mt) {
				throw new IllegalStateException("Unsupported stream: " + desiredStream);
			}

			final int channel_cnt = audioStream.channelLayout().channelCount();
			final int bps = audioStream.sampleFormat().bits();
			final int bytes_per_sample = bps / 8;

			if (this.clip == null
					|| audioSampleIndex >= this.clip.audioSampleCount()) {
				return FlowControl.endOfStream(this.audioStream);
			}

			AvMetadata pts = AvMetadata
					.of(audioSampleIndex, this.audioStream.timebase());

			FrameBuilder fb = new FrameBuilder();
			fb.put(StreamInfo.class, this.audioStream);
			fb.pts(pts);

			// One video frame's length in audio samples, for example 2000 samples when 24 fps
			// video is paired with 48000 Hz audio.
			long samplesPerFrame = AvMetadata
					.of(1, this.videoStream
							.frameTimebase()).rescale(this.audioStream.timebase())
							.value;

			// align buffer to 512 byte
			long input_size = samplesPerFrame * channel_cnt
					* (bytes_per_sample);
			long alignment = 512;
			// Rounds up to a multiple of 512: with 2000 samples, 2 channels and 4 bytes per
			// sample, 16000 becomes 16384.
			input_size = (input_size + (alignment - 1))
					/ alignment * alignment;
			final BytePointer srcut = STDLib
					.alignedAlloc(input_size, alignment)
					.asBytePointer();
			AvMetadata duration = AvMetadata.of(
					samplesPerFrame, this.audioStream.timebase());

			// Fewer samples than requested may come back near the end of the clip; only the bytes
			// of the samples read are exposed in the frame.
			long samples_read = clip.readAudio(audioSampleIndex, samplesPerFrame,
					srcut, input_size);

			long bytesCopied = samples_read * channel_cnt
					* (bytes_per_sample);
			ByteBuffer output = srcut.asByteBuffer(bytesCopied);

			fb.put(FlowControl.class, FlowControl.DATA);
			fb.data(output);
			// The native buffer belongs to the frame from here on and is freed only when the frame
			// is released.
			fb.onRelease(() -> {
				STDLib.free(srcut);
			});

			fb.duration(duration);

			FrameInfoHandleBuilder ili = new FrameInfoHandleBuilder();
			ili.dts(pts);
			ili.pts(pts);
			ili.duration(duration);
			ili.keyFrame(true);
			ili.position(-1);
			FrameInfoHandle fih = ili.build();
			fb.put(FrameInfoHandle.class, fih);

			// This works out to samples_read, so a short read near the end moves the index by what
			// was actually delivered.
			audioSampleIndex += bytesCopied / (channel_cnt
					* (bytes_per_sample));

			return fb.build();

		}

	}

	@Override
	public synchronized void reset() {
		// Rewinds both counters before the base reset; a pending seek is not cleared and still
		// applies on the next produceFrame.
		videoSampleIndex = 0;
		audioSampleIndex = 0;
		super.reset();
	}

	@Override
	public synchronized void dispose() {
		this.clip = Clip.release(this.clip);
	}
}
