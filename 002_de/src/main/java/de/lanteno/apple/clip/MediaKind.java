/*
 * Kind tag of a MediaStream, tested by its isAudio and isVideo methods.
 */
package de.lanteno.apple.clip;

public enum MediaKind
{
	AUDIO,
	VIDEO
}
