/*
 * Alpha kinds carried by a video MediaFormat; audio formats leave this null.
 */
package de.lanteno.apple.clip;

public enum AlphaType
{
	NONE,
	STRAIGHT,
	BLACK,
	WHITE
}
