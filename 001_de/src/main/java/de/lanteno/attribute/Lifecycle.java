/*
 * Contract for objects that can be started and later stopped.
 */
package de.lanteno.attribute;

public interface Lifecycle {

	void start();
	
	void stop();
	
}
