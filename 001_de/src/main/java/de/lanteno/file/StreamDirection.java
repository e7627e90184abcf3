/*
 * Direction of the stream reported to FileStreamListeners.
 */
package de.lanteno.file;

public enum StreamDirection {
	IN,
	OUT;
}
