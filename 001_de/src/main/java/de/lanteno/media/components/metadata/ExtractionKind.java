/*
 * Names the kinds of extraction work; the constants carry no data.
 */
package de.lanteno.media.components.metadata;

public enum ExtractionKind
{
	TECHNICAL_METADATA,
	THUMBNAILS,
	KEYFRAMES,
	FOLDER_MEDIA_CONTAINER_INFO,
	SCENE_CHANGES,
	PRE_ASSIGNMENTS,
	AVFOUNDATION_METADATA
}
