/*
 * Kinds of storage backend a volume provider can be mounted as.
 */
package de.lanteno.media.components.index;

public enum ProviderType {
	
	DROPBOX,
	GOOGLE_DRIVE,
	JELLYFISH,
	LUCIDLINK,
	POSTLAB_DRIVE,
	S3,
}
