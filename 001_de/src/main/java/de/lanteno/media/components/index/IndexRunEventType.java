/*
 * States of an indexing run; IndexQueueWorker posts the MAX kinds when canceling a run.
 */
package de.lanteno.media.components.index;

public enum IndexRunEventType {
	STARTED, FINISHED, MAX_FOLDERS_EXCEEDED, MAX_ITEMS_EXCEEDED
}
