/*
 * Plays decoded audio through a macOS AudioQueue. open builds an output queue with a varispeed
 * time-pitch unit and an IsRunning listener. preroll pulls up to three half-second batches of
 * MediaBuffers from the BufferSource into newly allocated queue buffers and primes the queue;
 * after that the output callback refills the buffers the queue hands back. A PlayerSyncClock
 * serves as master clock, anchored from the first prerolled buffer and again from the first buffer
 * after flush. bufferLock serializes that callback against flush and close, while a daemon thread
 * reports position every 50 ms during playback.
 */
package de.lanteno.media.player.osx;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueBuffer;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueBufferRef;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueOutputCallbackBlock;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueParameterID;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueuePropertyID;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueuePropertyListenerProc;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueRef;
import de.lanteno.apple.frameworks.jni.audiotoolbox.AudioQueue.AudioQueueTimelineRef;
import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes.AudioChannelLayout;
import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes.AudioChannelLayoutTag;
import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes.AudioTimeStamp;
import de.lanteno.apple.frameworks.jni.dispatch.dispatch;
import de.lanteno.base.Disposable;
import de.lanteno.jni.Block;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.audiomapping.AudioSizes;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.pipeline.AudioSink;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.media.player.PlaybackEngine;
import de.lanteno.media.player.PlaybackState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioQueuePlayer implements Disposable, AudioSink, PlaybackEngine {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Number of buffers preroll allocates and hands to the queue; the callback reuses them rather
	 * than allocating more.
	 */
	private static final int MAX_BUFFERS = 3;
	/**
	 * Target duration of one buffer fill; pullBatch may overshoot it by up to one MediaBuffer.
	 */
	private static final int BATCH_MILLIS = 500;

	/**
	 * Held by the output callback, flush and close; the callback only tries it, so a contended
	 * fill frees its buffer instead of blocking the dispatch thread.
	 */
	private Lock bufferLock = new ReentrantLock();
	/**
	 * Guards the unpaused condition, on which the reporter thread waits while playback is paused
	 * and which setPlaying(true) signals.
	 */
	private Lock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();
	private BufferSource source;
	private AudioTrack format;
	private TimeBase clock;

	private AudioQueueRef queue;
	private Block<AudioQueueOutputCallbackBlock> outputCallback;
	private Block<AudioQueuePropertyListenerProc> propertyCallback;
	/**
	 * Set by flush and consumed by pullNextBuffer, so the first buffer after a flush re-anchors
	 * the sync clock.
	 */
	private volatile boolean rewindPending;
	/**
	 * Set when the queue reports it is no longer running; playUntil does nothing once it is true.
	 */
	private volatile boolean finished;
	private boolean endOfStream;
	private volatile boolean playing;
	private ExecutorService timeReporter;

	/**
	 * Buffers currently owned by the queue: incremented per buffer in preroll, decremented
	 * whenever the callback frees one; reaching zero stops the queue.
	 */
	private final AtomicInteger queuedBuffers = new AtomicInteger();
	private volatile float playRate = 1.0f;
	private ListenerList<Timestamp2> timeListeners = new ListenerList<>();
	private ListenerList<PlaybackState> stateListeners = new ListenerList<>();
	/**
	 * One-shot range end, checked before each refill and cleared once it fires.
	 */
	private AtomicReference<Timestamp2> rangeEnd = new AtomicReference<>();
	private PlayerSyncClock timelineImpl;

	@Override
	public void close() {
		// Without an open queue close does nothing, so calling it twice or before open is
		// harmless.
		if (queue != null) {
			if (timeReporter != null) {
				timeReporter.shutdownNow();
				timeReporter = null;
			}
            timelineImpl.stop();

			// Taking bufferLock waits for any fill in progress; callbacks arriving meanwhile fail
			// tryLock and just free their buffer.
			bufferLock.lock();
            try {
				// The listener is removed before the immediate stop, so this stop does not set
				// finished or report EOM.
				AudioQueue.removePropertyListener(queue, AudioQueuePropertyID.kAudioQueueProperty_IsRunning, propertyCallback.getPointer());
                AudioQueue.stop(queue, true);
                AudioQueue.dispose(queue, true);
            } finally {
                bufferLock.unlock();
            }
			queue = null;
			source = null;
			finished = false;
			endOfStream = false;
			playing = false;
			outputCallback = null;
			propertyCallback = null;
			queuedBuffers.set(0);
		}
	}

	@Override
	public void open(BufferSource source, AudioTrack format) {
		// Any earlier queue is torn down first; the sync clock object survives reopening.
		close();

		this.format = format;
		// One tick per sample, so at 48000 Hz a timestamp of 48000 ticks is one second.
		this.clock = TimeBase.of(1L, format.getSampleRate());
		this.source = source;
        this.timelineImpl = timelineImpl != null ? timelineImpl : new PlayerSyncClock(this);

        AudioStreamBasicDescription basicDescription = AudioStreamBasicDescription.fromStream(format);

        outputCallback = Block.heapBlock(createOutputCallback());
        // Callbacks run on a global dispatch queue rather than a Java thread, which is why the
        // flags they touch are volatile.
        queue = AudioQueue.newOutput(basicDescription.ptr, dispatch.getGlobalQueue(dispatch.queuePriorityHigh), outputCallback);
		// Time-pitch is enabled with the varispeed algorithm but bypassed at rate 1; setRate
		// toggles the bypass.
		AudioQueue.setPropertyInt(queue, AudioQueuePropertyID.kAudioQueueProperty_EnableTimePitch, 1);
		AudioQueue.setPropertyInt(queue, AudioQueuePropertyID.kAudioQueueProperty_TimePitchAlgorithm, AudioQueue.AudioQueueTimePitchAlgorithm.kAudioQueueTimePitchAlgorithm_Varispeed.value());
		AudioQueue.setPropertyInt(queue, AudioQueuePropertyID.kAudioQueueProperty_TimePitchBypass, 1);
		propertyCallback = Block.heapBlock((AudioQueuePropertyListenerProc) (queueRef, propertyId) -> {
			// IsRunning reads 0 after the callback's deferred stop once the last buffer drains,
			// which marks the end of media.
			if (AudioQueue.getPropertyInt(queueRef, propertyId) == 0) {
			    finished = true;
                stateListeners.notifyChanged(PlaybackState.RUNNING, PlaybackState.EOM);
			}
		});
		AudioQueue.AudioQueueAddPropertyListenerBlock(queue, AudioQueuePropertyID.kAudioQueueProperty_IsRunning, propertyCallback);

		ChannelLayout channelLayout = format.getChannelLayout();
		if (channelLayout != null) {
			setChannelLayout(channelLayout);
		}

        // Creates the reporter only if none exists yet.
        startTimeReporter();
	}

    private void startTimeReporter() {
        if (timeReporter == null) {
            timeReporter = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "AudioTimeChangeReporter");
                thread.setDaemon(true);
                return thread;
            });

            timeReporter.execute(() -> {
                // Track bounds are captured once, when the thread starts.
                de.lanteno.media.av.common.Timestamp2 trackEnd = format.getEndTime();
                de.lanteno.media.av.common.Timestamp2 trackStart = startPosition();

                while (true) {
                    if (playing) {
                        // Position is the sync point capped at the track end, relative to the
                        // start: sync point 49000 with start 1000 reports 48000.
                        timeListeners.notifyChanged(null, de.lanteno.media.av.common.Timestamp2.min(timelineImpl.nextSyncPoint(), trackEnd).minus(trackStart));
                    }
                    try {
                        // Blocks while paused; shutdownNow interrupts this wait or the sleep and
                        // ends the thread.
                        awaitUnpaused();
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            });
        }
    }

    private void awaitUnpaused() throws InterruptedException {
	    pauseLock.lock();
        try {
            // A plain if is enough because the outer loop checks playing again before reporting.
            if (!playing) {
                unpaused.await();
            }
        } finally {
            pauseLock.unlock();
        }
    }

    private AudioQueueOutputCallbackBlock createOutputCallback() {
		return (queueRef, bufferRef) -> {
			// When flush or close holds the lock the buffer is dropped and counted out, leaving
			// the queue one buffer fewer.
			if (!bufferLock.tryLock()) {
				AudioQueue.freeBuffer(queue, bufferRef);
                queuedBuffers.decrementAndGet();
				return;
			}
			try {
                Timestamp2 end = rangeEnd.get();
				if (end != null && timelineImpl.nextSyncPoint().compareWith(end) >= 0) {
					// Pausing here happens on the callback thread; the batch below is still pulled
					// and enqueued.
					pause();
					rangeEnd.set(null);
					System.err.println("end of range");
                    stateListeners.notifyChanged(null, PlaybackState.EOR);
				}
				List<MediaBuffer> buffers = pullBatch(BATCH_MILLIS);
				if (!buffers.isEmpty()) {
					fillBuffer(buffers, bufferRef);
				} else {
					AudioQueue.freeBuffer(queue, bufferRef);
					if (queuedBuffers.decrementAndGet() == 0) {
						AudioQueue.stop(queue, false);
					}
				}
			} catch (Exception ex) {
				logger.error("AudioQueue cb failed", ex);
			} finally {
				bufferLock.unlock();
			}
		};
	}

	/**
	 * Current queue time, read without a timeline object.
	 */
	AudioTimeStamp getCurrentTimeStamp() {
		return AudioQueue.getCurrentTime(queue, (AudioQueueTimelineRef) null, (BytePointer) null);
	}

	TimeBase getClock() {
		return clock;
	}

	/**
	 * Copies the batch back to back into one queue buffer, releases each MediaBuffer, sets the
	 * filled byte count and enqueues it.
	 */
	private void fillBuffer(List<MediaBuffer> buffers, AudioQueueBufferRef buffer) {
		Preconditions.checkArgument(!buffers.isEmpty());

		AudioQueueBuffer audioQueueBuffer = buffer.getBuffer();

		int offset = 0;
		final int maxAllowedSize = audioQueueBuffer.mAudioDataBytesCapacity();
		for (MediaBuffer audioBuffer : buffers) {
			ByteBuffer[] planes = audioBuffer.getBuffers();
			int size = planes[0].limit() * planes.length;
			// Overflow is cut to the remaining room: capacity 144000, offset 96000, size 96000
			// gives size 48000; later buffers then get size 0.
			if (offset + size > maxAllowedSize) {
				logger.warn("Truncating large input audio buffer. Requested size is {}, maxAllowedSize is {}", offset + size, maxAllowedSize);
				size = maxAllowedSize - offset;
			}
			// Clamping the offset keeps the destination pointer inside the buffer once offset
			// equals capacity, where size is 0.
			STDLib.copy(audioQueueBuffer.mAudioData().asBytePointer().at(Math.min(offset, maxAllowedSize - 1)),
					Pointer.fromByteBuffer(planes[0]), size);
			audioBuffer.release();
			offset += size;
		}
		audioQueueBuffer.mAudioDataByteSize(offset);
		AudioQueue.enqueueBuffer(queue, buffer);
	}

	// the substituted layout is handed to the queue with the channel mask of its substitute
	private void setChannelLayout(ChannelLayout channelLayout) {
		long channelMask = channelLayout.getChannelMask();
		if (channelLayout == ChannelLayout.SUBSTITUTED) {
			channelMask = ChannelLayout.SUBSTITUTE.getChannelMask();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Setting channel layout to {} ({})", channelLayout, Long.toBinaryString(channelMask));
		}
		// A zero mask leaves the queue's default layout in place.
		if (channelMask != 0) {
			AudioChannelLayout acl = STDLib.allocateStruct(AudioChannelLayout.class).get().gc();
			acl.mChannelLayoutTag(AudioChannelLayoutTag.kAudioChannelLayoutTag_UseChannelBitmap);
			// Only the low 32 bits of the mask fit the bitmap field.
			acl.mChannelBitmap((int) channelMask);
			int size = (int) AudioChannelLayout.SIZEOF;
			AudioQueue.setProperty(queue, AudioQueuePropertyID.kAudioQueueProperty_ChannelLayout, acl.ptr, size);
		}
	}

	@Override
	public SyncSource getMasterClock() {
		return timelineImpl;
	}

	@Override
    public void preroll() {
		// Bytes per batch with 1.5x headroom: stereo 16-bit at 48000 Hz gives 4 bytes × 48000 ×
		// 0.5 s × 1.5 = 144000.
		int bufferSize = (int)(format.getChannelLayout().getChannelCount() * format.getSampleFormat().getBitsPerSample() / 8 * format.getSampleRate() * BATCH_MILLIS / 1000f * 1.5f);
		for (int i = 0; i < MAX_BUFFERS; i++) {
			List<MediaBuffer> buffers = pullBatch(BATCH_MILLIS);
			if (buffers.isEmpty()) {
				break;
			}
			// derive the initial sync point from the first input buffer
			if (i == 0) {
                timelineImpl.setSyncPoint(buffers.get(0).getPts());
			}
			fillBuffer(buffers, AudioQueue.allocateBuffer(queue, bufferSize));
			queuedBuffers.incrementAndGet();
		}
		// Priming only makes sense with at least one buffer enqueued; an immediately ended stream
		// skips it.
		if (queuedBuffers.get() > 0) {
			AudioQueue.prime(queue, 0);
		}
        // One immediate report so listeners see the start position before playback begins.
        if (!timeListeners.isEmpty()) {
            timeListeners.notifyChanged(null, timelineImpl.nextSyncPoint().minus(startPosition()));
        }
	}

	/**
	 * Collects buffers until their summed, per-buffer rounded duration reaches millis: 1024
	 * samples at 48000 Hz count as 21 ms, so 24 buffers make 504 ms. It returns what it has at end
	 * of stream, empty only if the first pull hits it.
	 */
	private List<MediaBuffer> pullBatch(int millis) {
		List<MediaBuffer> result = new ArrayList<>();
		int collectedMillis = 0;
		while (collectedMillis < millis) {
			MediaBuffer buf = pullNextBuffer();
			if (buf == null) {
				return result;
			}
			collectedMillis += Math.round((float) AudioSizes.sampleCount(buf) / format.getSampleRate() * 1000.0f);
			result.add(buf);
		}
		return result;
	}

	private MediaBuffer pullNextBuffer() {
		// After EOS the source is not pulled again until flush or close clears the flag.
		if (endOfStream) {
			return null;
		}
		MediaBuffer buffer = source.pullBuffer();
		if (buffer.get(FlowControl.class) == FlowControl.EOS) {
			endOfStream = true;
			return null;
		}
        Timestamp2 pts = buffer.getPts();
        // Only the first buffer after a flush moves the sync point.
        if (rewindPending) {
			rewindPending = false;
            timelineImpl.setSyncPoint(pts);
        }
		return buffer;
	}

	@Override
	public void pause() {
		// pause and start are idempotent, so state listeners see each transition once.
		if (!playing) {
			return;
		}
		AudioQueue.pause(queue);
		setPlaying(false);
	}

	@Override
	public void setRangeEnd(Timestamp2 pts) {
		rangeEnd.set(pts);
	}

	@Override
	public boolean isPaused() {
		return !playing;
	}

	@Override
	public void playUntil(Timestamp2 pts) {
		if (finished) {
			return;
		}
		// Plays only when pts lies ahead of the sync point, then polls every millisecond until the
		// clock passes pts and pauses; otherwise it just pauses.
		if (pts.minus(timelineImpl.nextSyncPoint()).ticks > 0) {
			start();
			while (pts.compareWith(timelineImpl.nextSyncPoint()) >= 0) {
				Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MILLISECONDS);
			}
		}
		pause();
	}

	@Override
    public void setRate(float playbackRate) {
		// Zero and negative rates are rejected; at exactly 1.0 the pitch unit is bypassed instead
		// of set.
		Preconditions.checkArgument(playbackRate > 0f);
		if (queue != null) {
			if (playbackRate == 1.0f) {
				AudioQueue.setPropertyInt(queue, AudioQueuePropertyID.kAudioQueueProperty_TimePitchBypass, 1);
			} else {
				AudioQueue.setPropertyInt(queue, AudioQueuePropertyID.kAudioQueueProperty_TimePitchBypass, 0);
				AudioQueue.setParameter(queue, AudioQueueParameterID.kAudioQueueParam_PlayRate, playbackRate);
			}
		}
        // The rate is stored even without an open queue.
        this.playRate = playbackRate;
	}

    @Override
	public float getRate() {
		return playRate;
	}

	@Override
	public void setVolume(float v) {
		Preconditions.checkArgument(v >= 0.0 && v <= 1.0,
				"Illegal volume, choose a value ranging from 0.0 to 1.0");
		if (queue != null) {
			AudioQueue.setParameter(queue, AudioQueueParameterID.kAudioQueueParam_Volume, v);
		}
	}

	@Override
	public float getVolume() {
		// Reports 0 when no queue is open.
		return queue != null ? AudioQueue.getParameter(queue, AudioQueueParameterID.kAudioQueueParam_Volume) : 0f;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void start() {
		if (playing) {
			return;
		}
		AudioQueue.start(queue, (Pointer)null);
        setPlaying(true);
	}

	@Override
	public void dispose() {
		// Shut down here as well because close only does so while a queue exists.
		if (timeReporter != null) {
			timeReporter.shutdownNow();
			timeReporter = null;
		}
		close();
	}

	@Override
	public void flush() {
		// Holding the lock keeps the callback from enqueueing stale data while the queue is reset.
		bufferLock.lock();
		try {
			AudioQueue.reset(queue);
			rewindPending = true;
			finished = false;
			endOfStream = false;
		} finally {
			bufferLock.unlock();
		}
	}

	@Override
	public void addPositionListener(ChangeListener2<Timestamp2> listener) {
		// Starts the reporter lazily; it needs the format from open.
		startTimeReporter();
		timeListeners.addListener(listener);
	}

    private void setPlaying(boolean playing) {
        // Listeners are notified only on a real change.
        if (playing == this.playing) {
            return;
        }
        this.playing = playing;
        if (this.playing) {
            stateListeners.notifyChanged(PlaybackState.PAUSED, PlaybackState.RUNNING);
            // Signals under pauseLock so the reporter cannot miss the wakeup between checking
            // playing and waiting.
            pauseLock.lock();
            unpaused.signalAll();
            pauseLock.unlock();
        } else {
            stateListeners.notifyChanged(PlaybackState.RUNNING, PlaybackState.PAUSED);
        }
    }

    @Override
	public void addStateListener(ChangeListener2<PlaybackState> listener) {
		stateListeners.addListener(listener);
	}

	@Override
	public void removeStateListener(ChangeListener2<PlaybackState> listener) {
		stateListeners.removeListener(listener);
	}

    private Timestamp2 startPosition() {
        // Track start expressed in the per-sample clock used for position reports.
        return format.getStartTime().convertTo(clock);
    }
}
