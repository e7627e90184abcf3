package de.lanteno.media.player;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeValue;

/**
 * This interface acts as a blueprint for classes that can control a
 * media playback.
 * 
 */
public interface PlayerControl extends Disposable, Resettable {
	
	public void open(MediaPlayer player, AudioStream audioStream);
	
	public boolean isOpen();
	
	public void prepare();
	
	/**
	 * Returns the acting clock for this player control. This clock
	 * can be used to control playback of video that may be configured
	 * on the parent player of this element.
	 *  
	 * @return the clock controlling playback 
	 */
	public PlaybackTracker getClock();
		
	/**
	 * Stops this player control.
	 */
	public void stop();

	public void pause();
	
	public void play();

	public boolean isPaused();

	/**
	 * Sets the current playback position. 
	 * @param duration the position to send the player control to
	 */
	public void setPlayLimit(TimeValue duration);

	/**
	 * Sets the playback volume of this player control.
	 * @param volume the playback volume to set
	 */
	public void setVolume(float volume);

	/**
	 * Sets the playback rate for this player control.
	 * @param rate the playback rate to set
	 */
	public void setRate(float rate);

	public float getVolume();
	
	/**
	 * Sets the number of loops this player control will playback
	 * before stopping.
	 * @param loopCount the number of loops
	 */
	public void setLoopCount(int loopCount);
	
	/**
	 * Returns the number of loops this player control has been
	 * configured to run.
	 * @return the number of loops
	 */
	public int getLoopCount();
	
	@Override
	public void dispose();

	public boolean isEndOfStream();

	/**
	 * Null-safe check: a missing control counts as inactive.
	 */
	public static boolean isAvailable(PlayerControl playerControl) {
		return playerControl != null && playerControl.isOpen();
	}

	@Override
	public void reset();
	
}
