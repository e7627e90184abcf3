/*
 * Levels of the C300 folder layout, each keyed to its name pattern in C300Format.
 */
package de.lanteno.media.components.format.c300;

public enum C300Folder {
	ROOT,
	CONTENTS,
	CLIPS,
	CLIP
}
