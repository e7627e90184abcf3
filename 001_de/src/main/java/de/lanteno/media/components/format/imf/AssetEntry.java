/*
 * Pairs an asset UUID with its path string as read from an asset map; both values are fixed at
 * construction.
 */
package de.lanteno.media.components.format.imf;

import java.util.UUID;

// Represents an asset in an AssetMap
public class AssetEntry {
	private UUID id;
	private String path;

	public AssetEntry(final UUID id, final String path) {
		this.id = id;
		this.path = path;
	}

	public UUID getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

}
