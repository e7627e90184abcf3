/*
 * Paces video frames from the pipeline's video queue against a master clock and hands them to the
 * renderer on its own thread. The master is the audio sync source when there is audio, otherwise a
 * default source, and the time of the last shown frame is published through a FrameSource. Control
 * methods set flags under one lock, interrupt the thread and wait on conditions the loop signals
 * at its top, so pause, step, flush and dispose take effect between frames.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.common.DefaultSyncSource;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.Flushable;
import de.lanteno.media.av.pipeline.PipelineException;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.player.osx.CglVideoRenderer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoScheduler implements Disposable, Flushable, Runnable {
	private Logger log = LoggerFactory.getLogger(getClass());
	private Thread thread;
	private PlaybackPipeline player;
	private VideoTrack videoStream;
	private FrameSource frameSource;
	private AvSync sync;
	
	private Lock lock = new ReentrantLock();
	private Condition flushDone = lock.newCondition();
	private Condition pauseAck = lock.newCondition();
	private Condition resumeSignal = lock.newCondition();
	private boolean flushRequested;
	private boolean disposed;
	private boolean pauseRequested;
	private boolean paused;
	
	private boolean firstFrame;
	private boolean pendingPause;
	private boolean skipDelay;
	private boolean eos;
	
	private AtomicReference<Timestamp2> endPosition = new AtomicReference<>();
	
	private ListenerList<Timestamp2> frameListeners = new ListenerList<>();
	private ListenerList<PlaybackState> stateListeners = new ListenerList<>();
	
	/**
	 * Exactly one video track is required. The scheduler starts paused, so its loop parks on the
	 * first pass until resume is called.
	 */
	public VideoScheduler(PlaybackPipeline player) {
		List<VideoTrack> vs = player.getTracks(TrackPredicates.isVideo());
		Preconditions.checkArgument(vs.size() == 1, "Only one video stream supported.");
		this.player = player;
		this.videoStream = vs.get(0);
		this.frameSource = new FrameSource(videoStream.getMetadata());
		
		SyncSource syncSource = null;
		if (player.hasAudio())
			syncSource = player.getAudioSyncSource();
		else
			syncSource = new DefaultSyncSource();
		sync = new AvSync(syncSource, videoStream);
		firstFrame = true;
		pauseRequested = true;
		paused = true;
	}
	
	VideoTrack getVideoStream() {
		return videoStream;
	}
	
	@Override
	public void run() {
		thread = Thread.currentThread();
		thread.setName("ScheduleVideo");
		PlaybackController videoRenderer = player.getVideoRenderer();
		// For renderers other than CglVideoRenderer, a frame that is already queued is shown at
		// once, before the paced loop starts.
		if (!(videoRenderer instanceof CglVideoRenderer)) {
			MediaBuffer firstIFrame = player.getVideoQueue().tryTake();
			if (firstIFrame != null) {
				videoRenderer.render(firstIFrame);
				firstIFrame.release();
			}
		}
		
		
		for (;;) {
			lock.lock();
			// A flush restarts timing from a first frame and clears the published frame time
			// before waking the flusher.
			if (flushRequested) {
				firstFrame = true;
				flushRequested = false;
				frameSource.setCurrent(null);
				flushDone.signal();
			} 
			
			// Acknowledges on pauseAck, reports PAUSED, or EOM at end of stream, and parks until
			// resume. A pending step re-arms the pause, so one more frame is shown without delay
			// before the loop stops again.
			if (pauseRequested) {
				pauseRequested = false;
				firstFrame = true;
				paused = true;
				pauseAck.signalAll();
				if (!pendingPause || eos)
					stateListeners.notifyChanged(null, eos ? PlaybackState.EOM : PlaybackState.PAUSED);
				resumeSignal.awaitUninterruptibly();
				paused = false;
				if (!pauseRequested)
					stateListeners.notifyChanged(null, PlaybackState.RUNNING);
					
				
				if (pendingPause) {
					pendingPause = false;
					skipDelay = true;
					pauseRequested = true;
				}
			} 
			
			if (disposed) {
				lock.unlock();
				break;
			}
			
			lock.unlock();
			
			MediaBuffer frame = null;
			try {
				// take blocks while the queue is paused or filling; an interrupt from pause, flush
				// or dispose lands here and sends the loop back to handle the flags.
				frame = player.getVideoQueue().take();
			} catch (InterruptedException iex) {
				continue;
			} catch (PipelineException pe) {
				log.warn("Pipeline failed, terminating video scheduler");
				return;
			}
			
			// End of stream is not rendered; it parks the loop, and that pause reports EOM.
			if (frame.get(FlowControl.class) == FlowControl.EOS) {
				lock.lock();
				pauseRequested = true;
				eos = true;
				lock.unlock();
				continue;
			}
			
			Timestamp2 framePts = frame.getPts();
			framePts = sync.nextPts(framePts.isMaxValue() ? null : framePts);
			
			lock.lock();
			if (!skipDelay) {
				lock.unlock();
				// The difference from the master clock is the wait in milliseconds: 40 sleeps 40
				// ms, while -15 means the frame is 15 ms late and is shown at once.
				Timestamp2 syncTime = sync.diff(firstFrame);
				if (firstFrame) {
					firstFrame = false;
				}
				long delay = syncTime.getMillis();
				
				if (delay < 0)
					log.debug("Video frame should have been displayed " + delay + "ms ago.");
				
				try {
					if (delay > 0)
						Thread.sleep(delay);
				} catch (InterruptedException ie) {
					// An interrupt caused by flush, dispose or pause drops the frame; any other
					// interrupt only cuts the wait short.
					lock.lock();
					if (flushRequested || disposed || pauseRequested) {
						lock.unlock();
						frame.release();
						continue;
					}
					lock.unlock();
				}
				
				if (log.isTraceEnabled())
					log.trace("Video: " + framePts.getSeconds() + ", Master: " + sync.getMasterClock().getCurrentTime().getSeconds() + ", sync: " + syncTime.getSeconds());
			} else {
				skipDelay = false;
				lock.unlock();
			}
			
			frameSource.setCurrent(framePts);
			// Listeners receive the frame time minus the track's getDuration() value; the call is
			// skipped when there are none.
			if (!frameListeners.isEmpty())
				frameListeners.notifyChanged(null, framePts.minus(videoStream.getDuration()));
			
			videoRenderer.render(frame);
			frame.release();
			
			Timestamp2 endPts = endPosition.get();
			// Reaching the end position flushes audio, clears the position so it fires once,
			// requests a pause and reports EOR.
			if (endPts != null) {
				int cf = framePts.compareWith(endPts);
				if (cf >= 0) {
					AudioSink audioRenderer = player.getAudioSink();
					if (audioRenderer != null) {
						audioRenderer.flush();
					}
					endPosition.set(null);
					pauseRequested = true;
					stateListeners.notifyChanged(null, PlaybackState.EOR);
				}
			}
		}
	}
	
	public void setEndPosition(Timestamp2 pos) {
		endPosition.set(pos);
	}
	
	public void addStateListener(ChangeListener2<PlaybackState> cl) {
		stateListeners.addListener(cl);
	}
	
	public void removeStateListener(ChangeListener2<?> cl) {
		stateListeners.removeListener(cl);
	}
	
	public void addFrameListener(ChangeListener2<Timestamp2> cl) {
		frameListeners.addListener(cl);
	}
	
	public void removeFrameListener(ChangeListener2<?> cl) {
		frameListeners.removeListener(cl);
	}
	
	public FrameSource getFrameSource() {
		return frameSource;
	}
	
	/**
	 * Interrupts any wait or sleep in the loop and blocks until the loop acknowledges on pauseAck.
	 */
	public void pause() {
		lock.lock();
		if (paused) {
			lock.unlock();
			return ;
		}
			
		pauseRequested = true;
		if (thread != null) 
			thread.interrupt();
		pauseAck.awaitUninterruptibly();
		lock.unlock();
	}
	
	public boolean isPaused() {
		lock.lock();
		try {
			return paused;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Wakes the loop only if it is parked; before that point, clearing pauseRequested cancels a
	 * pending pause.
	 */
	public void resume() {
		lock.lock();
		pauseRequested = false;
		if (paused)
			resumeSignal.signal();
		lock.unlock();
	}
	
	/**
	 * The lock is reentrant and await releases it fully, so the nested pause() does not block the
	 * loop. After pendingPause is armed and resume is called, the loop shows one frame and pauses
	 * again, which releases this wait.
	 */
	public void stepFrame() {
		lock.lock();
		if (eos) {
			lock.unlock();
			return ;
		}
			
		if (!paused)
			pause();
		
		pendingPause = true;
		resume();
		pauseAck.awaitUninterruptibly();
		lock.unlock();
	}
	
	public boolean isEndOfStream() {
		lock.lock();
		try {
			return eos;
		} finally {
			lock.unlock();
		}
	}
	
	
	/**
	 * Clears end of stream, step and end position. A parked loop is woken with a fresh pause
	 * request so it handles the flush and parks again; the call returns on flushDone.
	 */
	@Override
	public void flush() {
		lock.lock();
		flushRequested = true;
		pendingPause = false;
		eos = false;
		if (paused) {
			pauseRequested = true;
			resumeSignal.signal();
		}
		endPosition.set(null);
		if (thread != null)
			thread.interrupt();
		flushDone.awaitUninterruptibly();
		lock.unlock();
	}
	
	/**
	 * The loop exits at its next check of disposed; this call does not wait for the thread to end.
	 */
	@Override
	public void dispose() {
		lock.lock();
		if (log.isDebugEnabled())
			log.debug("Disposing");
		disposed = true;
		resume();
		if (thread != null)
			thread.interrupt();
		lock.unlock();
	}
}
