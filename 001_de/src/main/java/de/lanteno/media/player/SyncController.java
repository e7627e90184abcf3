package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.SystemClock;
import de.lanteno.media.av.time.TimeValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the clock video is compared against: the audio clock while it runs, otherwise a system
 * clock that is resynced to the video time.
 */
class SyncController {

	private final MediaPlayer player;
	private  Logger logger = LoggerFactory.getLogger(getClass());
	
	private PlaybackTracker audioClock;
	private SystemClock systemClock;
	private PlaybackTracker masterClock;
	private VideoStream stream;

	private TimeValue videoTime;
	private float rate;
		
	/**
	 * Initializes a new SyncController for the given media player using
	 * the given stream.
	 */
	SyncController(MediaPlayer player, VideoStream stream) {
		super();
		Preconditions.checkNotNull(player);
		Preconditions.checkNotNull(stream);
		this.systemClock = new SystemClock();
		this.player = player;
		// take audio clock if available
		this.audioClock = player.hasAudio() ? player.getAudioClock() : null;
		this.masterClock = (this.audioClock != null) ? this.audioClock : systemClock;
		this.stream = stream;
	}

	PlaybackTracker getMasterClock() {
	    return masterClock;
	}
	
	/**
	 * Updates the current video time or compensates a frame drop (if null
	 * was submitted). Returns the time of the submitted buffer or the
	 * previous time plus one frame duration.
	 * @param time the current video time or null to indicate a dropped frame
	 */
	TimeValue updateVideoTime(TimeValue time) {
		if(time == null) {
			// frame drop occured
			if(videoTime == null) {
				// no previous frame yet
				return TimeValue.ofTicks(0);
			}
			time = videoTime.plus(TimeValue.ofRate(1, stream.getFrameRate()));
		}
		videoTime = time;
		return time;
	}
	
	/**
	 * Performs a sync check.
	 * @param resync - forces a resync of the system clock
	 * @return the difference between video time and master clock time
	 */
	TimeValue syncDiff(boolean resync) {
		assert(masterClock != null);
		
		// check if audio clock should change
		boolean audioClockSelected = audioClock != null && !audioClock.isStalled();
		if(masterClock == audioClock && !audioClockSelected) {
			// switch to video clock - audio clock stalled again
			logger.debug("Master clock changed to system clock");
			masterClock = systemClock;
			resync = true;
		} else if(masterClock != audioClock && audioClockSelected) {
			// audio clock pops back into foreground
			logger.debug("Master clock changed to audio clock");
			masterClock = audioClock;
		}
				// otherwise no change of clock
		
		if(resync || rate != player.getVolume()) {
			rate = player.getVolume();
			systemClock.update(videoTime, rate);
		}
		
		// videoTime is null until updateVideoTime has run, so that must happen before the first
		// sync check.
		TimeValue masterTime = masterClock.getTime();
		// A positive diff means video is ahead of the master clock, and a negative one means it
		// lags behind.
		TimeValue diff = videoTime.minus(masterTime).scale(1f/player.getVolume());
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Master: %.4f, Video: %.4f, Diff: %.4f, Clock: %s, Sync: %s", masterTime.getSeconds(), videoTime.getSeconds(), diff.getSeconds(), ((masterClock == audioClock) ? "audio" : "system"), resync));
		}
		return diff;
	}	
}
