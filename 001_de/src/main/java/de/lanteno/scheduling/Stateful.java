/*
 * Declares the pause and resume operations shared by jobs, groups and tasks.
 */
package de.lanteno.scheduling;

public interface Stateful {

	public boolean pause();

	public boolean resume();

}
