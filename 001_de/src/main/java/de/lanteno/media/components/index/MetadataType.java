/*
 * Enumerates four categories of metadata that a node can carry.
 */
package de.lanteno.media.components.index;

public enum MetadataType {
	FILE_DATA, 
	DESCRIPTIVE_METADATA, 
	TECHNICAL_METADATA, 
	AV_FOUNDATION_METADATA
}
