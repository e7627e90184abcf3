/*
 * The two outcomes a Result can report: finished normally, or failed.
 */
package de.lanteno.media.components.metadata;

public enum ResultStatus {
	COMPLETE, ERROR
}
