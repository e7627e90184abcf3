package de.lanteno.scheduling;

/**
 * A condition a run must acquire before it may execute, and release once it is done. A refused
 * acquire keeps the run waiting.
 */
public interface Constraint {

	boolean acquire();

	void release();
}
