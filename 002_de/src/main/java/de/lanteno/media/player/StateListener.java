/*
 * Filters pipeline state changes and republishes them asynchronously to the pipeline's
 * stateListeners, remembering the last state seen.
 */
package de.lanteno.media.player;

class StateListener implements ChangeListener2<PlaybackState> {
	private PlaybackState state;
	final PlaybackPipeline player;
	
	StateListener(PlaybackPipeline pipeline) {
		player = pipeline;
	}
	
	@Override
	public void changed(PlaybackState oldState, PlaybackState newState) {
		handleStateChange(oldState,newState);	
	}
	
	public synchronized void handleStateChange(PlaybackState oldState, PlaybackState newState) {
		// RUNNING, PAUSED and EOR are forwarded only when they differ from the last state; EOM is
		// forwarded only if the pipeline reports end of stream, even when it repeats.
		if (newState != state && (newState == PlaybackState.RUNNING || newState == PlaybackState.PAUSED || newState == PlaybackState.EOR)) {
			player.stateListeners.notifyChangedAsync(oldState,newState);
		} else if (newState == PlaybackState.EOM && player.isEndOfStream()) {
			player.stateListeners.notifyChangedAsync(oldState,newState);
		} 
		
		state = newState;
	}
}
