package de.lanteno.media.player;

/**
 * The Flags interface holds the muted and looping state.
 * 
 *
 */
public interface Flags {
	
	public void setMuted(boolean value);
	
	public boolean isMuted();
	
	public void setLooping(boolean value);
	
	public boolean isLooping();
	
}
