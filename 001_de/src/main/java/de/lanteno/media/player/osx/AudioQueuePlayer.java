/*
 * Plays decoded audio through a macOS AudioQueue, pulling buffers from the listener's audio task
 * and copying them into queue buffers. The calls must go in order. open builds the queue and its
 * callbacks. prepare fills and primes the first buffers. play, pause and the rate and volume
 * setters then drive the queue. After that, the output callback refills each buffer the queue
 * hands back, on a dispatch global queue. The lock, the flags and queuedBuffers are shared between
 * caller threads and that callback. An IsRunning listener reports end of media once the queue
 * stops on its own.
 */
package de.lanteno.media.player.osx;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue;
import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes;
import de.lanteno.apple.frameworks.jni.dispatch.dispatch;
import de.lanteno.base.Disposable;
import de.lanteno.jni.Block;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.DiscreteToMonoFilter;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.media.player.PlaybackEvent;
import de.lanteno.media.player.PlayerControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioQueuePlayer implements Disposable, Resettable, PlayerControl {

	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Number of queue buffers prepare allocates; after priming, the output callback reuses these
	 * buffers instead of allocating new ones.
	 */
	private static final int PRIME_BUFFER_COUNT = 3;

	/**
	 * The intended duration in milliseconds of the audio samples that are
	 * filled into each AudioQueue buffer.
	 */
	private static final int CHUNK_MILLIS = 500;

	private Lock lock = new ReentrantLock();       // guards our own state

	private MediaPlayer listener;
	private AudioStream format;
	private TimeBase timeBase;
	private AudioQueue.AudioQueueRef queue;
	private Block<AudioQueue.AudioQueueOutputCallbackBlock> outputCallback;
	private Block<AudioQueue.AudioQueuePropertyListenerProc> propertyListener;
	/**
	 * Set by reset so the next input polled re-anchors the tracker to its pts; volatile because
	 * pollInput runs on the audio callback thread.
	 */
	private volatile boolean resetPending;
	private volatile boolean ended;
	/**
	 * Set once pollInput sees an EOS buffer; from then on pollInput returns null without reading
	 * until reset or stop clears it.
	 */
	private boolean inputEnded;
	private volatile boolean running;
	/**
	 * Counts buffers currently owned by the queue; the output callback decrements it when it frees
	 * a buffer, and reaching zero asks the queue to stop after playing what it holds.
	 */
	private final AtomicInteger queuedBuffers = new AtomicInteger();
	private DiscreteToMonoFilter pitchShifter;
	private AudioClockSync tracker;

	@Override
	public void stop() {
		// A player that was never opened, or is already stopped, has no queue and nothing to tear
		// down.
		if (queue == null) return;
		tracker.stop();
		// While the lock is held, any output callback fails tryLock and frees its buffer instead
		// of touching the queue being disposed; the IsRunning listener is removed first so this
		// forced stop does not report EOM.
		lock.lock();
		try {
			/// remove observation when removed/stopped
			AudioQueue.removePropertyListener(queue, AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_IsRunning, propertyListener.getPointer());
			/// stop immediately and dispose the queue
			AudioQueue.stop(queue, true);
			AudioQueue.dispose(queue, true);
		} finally {
			lock.unlock();
		}
		// State is cleared only after the queue is gone, so the next open starts with zero queued
		// buffers and both end flags false.
		queue = null;
		listener = null;
		ended = false;
		inputEnded = false;
		running = false;
		outputCallback = Block.safeRelease(outputCallback);
		propertyListener = Block.safeRelease(propertyListener);
		queuedBuffers.set(0);
		if (pitchShifter != null) {
			pitchShifter.dispose();
			pitchShifter = null;
		}
	}

	@Override
	public void open(MediaPlayer listener, AudioStream format) {
		// Reopening first tears down any previous queue, callbacks and filter.
		stop();
		final ChannelLayout layout = format.getChannelLayout();
		// A layout whose first channel is DISCRETE is routed through DiscreteToMonoFilter, and the
		// rest of setup uses the filter's output stream instead of the input format.
		if (layout != null && layout.getChannels().get(0) == ChannelType.DISCRETE) {
			pitchShifter = new DiscreteToMonoFilter();
			format = (AudioStream)pitchShifter.configure(format).getStream();
		}
		this.format = format;
		// Ticks are 1/format.getSampleRate() of a second, the same divisor dequeueInputs uses to
		// turn frames into seconds.
		timeBase = TimeBase.of(1L, format.getSampleRate());
		this.listener = listener;
		// The tracker is kept across opens, so a reopened player reuses the same AudioClockSync
		// instance.
		tracker = tracker != null ? tracker : new AudioClockSync(this);
		outputCallback = Block.heapBlock(createOutputCallback());
		final CoreAudioTypes.AudioStreamBasicDescription desc =
				CoreAudioTypes.AudioStreamBasicDescription.createFromStream(format);
		// The description is only needed while the queue is created, so its native memory is freed
		// right after, even if creation throws.
		try {
			queue = AudioQueue.newOutput(desc.ptr, dispatch.globalQueue(dispatch.priorityDefault), outputCallback);
		} finally {
			STDLib.free(desc.ptr);
		}
		/// enable vari-speed
		AudioQueue.setIntProperty(queue, AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_EnableTimePitch, 1);
		AudioQueue.setIntProperty(queue, AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_TimePitchAlgorithm,
				AudioQueue.AudioQueueTimePitchAlgorithm.kAudioQueueTimePitchAlgorithm_Varispeed.value());
		// Bypass starts on so rate 1.0 plays unprocessed; setRate turns it off for any other rate.
		AudioQueue.setIntProperty(queue, AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_TimePitchBypass, 1);
		/// observe when the queue stops
		propertyListener = Block.heapBlock((AudioQueue.AudioQueuePropertyListenerProc) (inAQ, inID) -> {
			final int isRunning = AudioQueue.getIntProperty(inAQ, inID);
			// The listener fires on any IsRunning change; only a transition to not running marks
			// the stream ended and reports EOM.
			if (isRunning == 0) {
				ended = true;
				tracker.stop();
				setRunning(false);
				listener.handleEvent(PlaybackEvent.EOM);
			}
		});
		AudioQueue.AudioQueueAddPropertyListenerBlock(queue, (AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_IsRunning), propertyListener);
		// Uses the possibly filtered format, so a discrete input gets the filter's layout, not the
		// original one.
		final ChannelLayout channels = format.getChannelLayout();
		if (channels != null) {
			applyChannelLayout(channels);
		}
	}

	@Override
	public boolean isOpen() {
		return queue != null;
	}

	/// output cb block for queue, handles buffer filling on audio thread
	private AudioQueue.AudioQueueOutputCallbackBlock createOutputCallback() {
		// tryLock keeps the audio thread from blocking while stop or reset hold the lock; in that
		// case the returned buffer is dropped rather than refilled.
		return (inAQ, inBuffer) -> {
			/// try to lock but don't block
			if (!lock.tryLock()) {
				/// state is locked elsewhere, free the buffer
				AudioQueue.freeBuffer(queue, inBuffer);
				queuedBuffers.decrementAndGet();
				return;
			}
			try {
				// When playback has reached or passed the pending seek position, the player pauses
				// and reports EOR, but the buffer below is still refilled.
				final TimeValue seekPos = listener.getPendingSeek();
				if (seekPos != null && tracker.getTime().compareTo(seekPos) >= 0) {
					/// pending seek position reached, pause and report end of range
					pause();
					listener.setPendingSeek(null);
					listener.handleEvent(PlaybackEvent.EOR);
				}
				final List<MediaBuffer> inputs = dequeueInputs(CHUNK_MILLIS);
				if (inputs.isEmpty()) {
					/// free the buffer
					AudioQueue.freeBuffer(queue, inBuffer);
					final int remaining = queuedBuffers.decrementAndGet();
					// Stopping with inImmediate false lets already enqueued buffers finish; the
					// resulting IsRunning change then triggers the EOM path in the property
					// listener.
					if (remaining == 0) {
						/// no buffers left, stop the queue
						AudioQueue.stop(queue, false);
					}
				} else {
					fillBuffer(inputs, inBuffer);
				}
			} catch (Exception e) {
				log.error("AudioQueue cb failed", e);
			} finally {
				lock.unlock();
			}
		};
	}

	/**
	 * Package-level accessors that expose the queue's current time and the sample-rate time base
	 * within this package.
	 */
	CoreAudioTypes.AudioTimeStamp getCurrentTimeStamp() {
		return AudioQueue.getCurrentTime(queue, null, null);
	}

	TimeBase getTimeBase() {
		return timeBase;
	}

	/**
	 * Copies inputs back to back into the queue buffer, releasing each input after copying, then
	 * enqueues it with the total byte count written.
	 */
	private void fillBuffer(List<MediaBuffer> inputs, AudioQueue.AudioQueueBufferRef bufferRef) {
		Preconditions.checkArgument(!inputs.isEmpty());
		final AudioQueue.AudioQueueBuffer buffer = bufferRef.getBuffer();
		int writransPos = 0;
		final int maxAllowedSize = buffer.mAudioDataBytesCapacity();
		for (MediaBuffer input : inputs) {
			final ByteBuffer[] bufs = input.getBuffers();
			int inSize = bufs[0].limit() * bufs.length;	// assumes all buffers in the same plane are the same size
			// Input that would overflow the buffer is cut to the remaining space; e.g. capacity
			// 132300 with 130000 already written and 4096 incoming copies only 2300 bytes.
			if (writransPos + inSize > maxAllowedSize) {
				log.warn("Truncating large input audio buffer. Requested size is {}, maxAllowedSize is {}", writransPos + inSize, maxAllowedSize);
				inSize = maxAllowedSize - writransPos;
			}
			STDLib.memcpy(buffer.mAudioData().asBytePointer().plus((long) Math.min(writransPos, maxAllowedSize - 1)), Pointer.fromByteBuffer(bufs[0]), inSize);
			input.release();
			writransPos += inSize;
		}
		buffer.mAudioDataByteSize(writransPos);
		AudioQueue.enqueueBuffer(queue, bufferRef);
	}

	private void applyChannelLayout(ChannelLayout layout) {
		long mask = ChannelLayout.toMask(layout);
		// The mask comes from the layout, except SIDE_5_1, which is sent with the SURROUND_5_1
		// mask.
		if (layout == ChannelLayouts.SIDE_5_1) {
			// side 5.1 is passed to the audio queue with the surround 5.1 mask
			mask = ChannelLayouts.SURROUND_5_1.mask();
		}
		if (log.isDebugEnabled()) {
			log.debug("Setting channel layout to {} ({})", layout, Long.toBinaryString(mask));
		}
		// A zero mask leaves the queue's default channel layout untouched.
		if (mask != 0) {
			final CoreAudioTypes.AudioChannelLayout coreLayout = STDLib
					.allocate(CoreAudioTypes.AudioChannelLayout.class).get();
			try {
				coreLayout.mChannelLayoutTag(CoreAudioTypes.AudioChannelLayoutTag.kAudioChannelLayoutTag_UseChannelBitmap.value());
				// The channel bitmap field is an int, so only the low 32 bits of the mask are
				// passed.
				coreLayout.mChannelBitmap((int)mask);
				AudioQueue.setProperty(queue, AudioQueue.AudioQueuePropertyID.kAudioQueueProperty_ChannelLayout, coreLayout.ptr, (int) CoreAudioTypes.AudioChannelLayout.SIZEOF);
			} finally {
				STDLib.free(coreLayout.ptr);
			}
		}
	}

	@Override
	public PlaybackTracker getClock() {
		return tracker;
	}

	@Override
	public void prepare() {
		// Sized at 1.5 times one chunk's bytes; e.g. stereo 16-bit at 44100 Hz gives 2*16/8 = 4
		// bytes per frame, 4*44100*500/1000 = 88200, times 1.5 = 132300 bytes.
		final int maxSize = (int)(format.getChannelLayout().getChannelCount() *
				format.getSampleFormat().getBitWidth() / 8 *
				format.getSampleRate() * CHUNK_MILLIS / 1000.0f * 1.5f);
		for (int i = 0; i < PRIME_BUFFER_COUNT; ++i) {
			final List<MediaBuffer> inputs = dequeueInputs(CHUNK_MILLIS);
			// ended is true only when the very first chunk is empty because input already hit EOS;
			// an empty later chunk just stops priming early.
			ended = i == 0 && inputEnded && inputs.isEmpty();
			if (ended) {
				tracker.stop();
				setRunning(false);
				listener.handleEvent(PlaybackEvent.EOM);
			}
			if (inputs.isEmpty()) {
				break;
			}
			if (i == 0) {
				// The first buffer's pts anchors the playback clock before the queue starts.
				tracker.setSyncPoint(inputs.get(0).getPts());
			}
			fillBuffer(inputs, AudioQueue.allocateBuffer(queue, maxSize));
			queuedBuffers.incrementAndGet();
		}
		// Priming is skipped when no buffer was filled, for example at end of stream.
		if (queuedBuffers.get() > 0) {
			/// prepare the enqueued buffers for playback
			AudioQueue.prime(queue, 0);
		}
	}

	/**
	 * Pulls and filters inputs until at least minMillis of audio is gathered or input runs out,
	 * rounding each buffer's duration; e.g. 1024-frame buffers at 44100 Hz count 23 ms each, so 22
	 * buffers (506 ms) reach 500.
	 */
	private List<MediaBuffer> dequeueInputs(int minMillis) {
		final List<MediaBuffer> inputs = new ArrayList<>();
		int bufferedMillis = 0;
		while (bufferedMillis < minMillis) {
			final MediaBuffer input = pollInput();
			if (input == null) break;
			final MediaBuffer i = applyFilter(pitchShifter, input);
			bufferedMillis += Math.round(((float)AudioFrames.framesIn(i) / format.getSampleRate()) * 1000f);
			inputs.add(i);
		}
		return inputs;
	}

	private MediaBuffer pollInput() {
		if (inputEnded) {
			return null;
		}
		final MediaBuffer input;
		try {
			// take blocks until the audio task supplies a buffer, so this can stall the audio
			// callback thread while the decoder is behind.
			input = listener.getAudioTask().take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored, and no input is returned.
			return null;
		}
		// The EOS marker buffer is not returned to callers; it only flips inputEnded.
		if (input.getMetadata(FlowControl.class) == FlowControl.EOS) {
			inputEnded = true;
			return null;
		} else {
			final TimeValue pts = input.getPts();
			if (resetPending) {
				resetPending = false;
				/// hard reset pts
				tracker.setSyncPoint(pts);
			}
			return input;
		}
	}

	/**
	 * Applies a Filter on an input MediaBuffer.
	 * If the filter is null, does nothing to the input buffer and returns it as is.
	 * Otherwise, runs the filter and releases the input buffer after the filter has run. The output buffer
	 * is returned and must be released by the caller.
	 *
	 * @param filter the Filter (may be null)
	 * @param input  the buffer to pass to the filter
	 * @return the output buffer as returned by the Filter
	 */
	private static MediaBuffer applyFilter(Filter filter, MediaBuffer input) {
		if (filter == null) return input;
		try {
			return filter.process(input);
		} finally {
			if (input != null) input.release();
		}
	}

	@Override
	public void pause() {
		// pause and play are no-ops when already in the requested state, tracked by running rather
		// than queried from the queue.
		if (!running) {
			return;
		}
		AudioQueue.pause(queue);
		setRunning(false);
	}

	@Override
	public boolean isPaused() {
		return !running;
	}

	/**
	 * Blocks the caller for the whole gap, ignoring interrupts; e.g. 250 ms plays for 250 ms then
	 * pauses, while zero or negative only pauses.
	 */
	@Override
	public void setPlayLimit(TimeValue timeUntilGap) {
		if (ended) return;
		pause();
		if (timeUntilGap.ticks > 0) {
			/// play until the gap has arrived, then pause again
			final long gapTimeMillis = timeUntilGap.convertTo(TimeBase.MILLISECONDS).ticks;
			play();
			Uninterruptibles.sleepUninterruptibly(gapTimeMillis, TimeUnit.MILLISECONDS);
			pause();
		}
	}

	@Override
	public void setRate(float rate) {
		Preconditions.checkArgument(rate > 0);
		if (queue != null) {
			// Any rate other than 1.0 turns on time-pitch processing and sets PlayRate; returning
			// to 1.0 just re-enables bypass.
			if (rate != 1.0f) {
				AudioQueue.setIntProperty(queue, AudioQueue.AudioQueuePropertyID
						.kAudioQueueProperty_TimePitchBypass, 0);
				AudioQueue.setParameter(queue, AudioQueue.AudioQueueParameterID.kAudioQueueParam_PlayRate, rate);
			} else {
				AudioQueue.setIntProperty(queue, AudioQueue.AudioQueuePropertyID
						.kAudioQueueProperty_TimePitchBypass, 1);
			}
		}
	}

	@Override
	public void setVolume(float volume) {
		Preconditions.checkArgument(volume >= 0.0 && volume <= 1.0, "Illegal volume, choose a value ranging from 0.0 to 1.0");
		if (queue != null) {
			AudioQueue.setParameter(queue, AudioQueue.AudioQueueParameterID.kAudioQueueParam_Volume, volume);
		}
	}

	@Override
	public float getVolume() {
		// Returns 0.0 when no queue is open, not the last volume that was set.
		return (queue != null) ? AudioQueue.getParameter(queue, AudioQueue.AudioQueueParameterID.kAudioQueueParam_Volume) : 0.0f;
	}

	@Override
	public void setLoopCount(int semitones) {
		// Only takes effect when open created the DiscreteToMonoFilter; otherwise the value is
		// ignored and getLoopCount reports 0.
		if (pitchShifter != null) {
			pitchShifter.setChannel(semitones);
		}
	}

	@Override
	public int getLoopCount() {
		return (pitchShifter != null) ? pitchShifter.getChannel() : 0;
	}

	@Override
	public boolean isEndOfStream() {
		return ended;
	}

	@Override
	public void play() {
		if (running) {
			return;
		}
		AudioQueue.start(queue, null);
		setRunning(true);
	}

	@Override
	public void dispose() {
		stop();
	}

	/**
	 * Requires an open queue. Under the lock it flushes the queue and clears both end flags so
	 * input is read again, and the next input's pts re-anchors the tracker.
	 */
	@Override
	public void reset() {
		lock.lock();
		try {
			AudioQueue.reset(queue);
			resetPending = true;
			ended = false;
			inputEnded = false;
		} finally {
			lock.unlock();
		}
	}

	private void setRunning(boolean running) {
		this.running = running;
	}
}
