/*
 * Names six actions that can apply to a stream, from ignoring to merging.
 */
package de.lanteno.media.av.pipeline;

public enum StreamAction {
	IGNORE,
	APPLY,
	ADD,
	COPY,
	SPLIT,
	MERGE
}
