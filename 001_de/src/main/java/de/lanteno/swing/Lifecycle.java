package de.lanteno.swing;

/**
 * A Lifecycle that can be started, stopped or disposed.
 */
public interface Lifecycle {
	
	/**
	 * This interface enforces no order between start, stop and dispose.
	 */
	public void start();
	
	public void stop();
	
	public void dispose();
}
