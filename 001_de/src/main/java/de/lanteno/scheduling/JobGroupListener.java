package de.lanteno.scheduling;

public interface JobGroupListener {

	void jobAdded(Job<?> job);

	void jobRemoved(Job<?> job);
}
