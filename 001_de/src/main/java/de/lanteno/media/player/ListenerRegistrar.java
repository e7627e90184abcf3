package de.lanteno.media.player;

/**
 * This interface is used for the registration of listeners that
 * accept video frames.
 * 
 *
 */
public interface ListenerRegistrar {
	
	public void addListener(FrameAcceptor l);

}
