/*
 * Holds a map from resource locations to copy results; getEntries() returns the same map it was
 * given, not a copy.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.io.ResourceLocation;

import java.util.Map;

public class EntryMap {

	private final Map<ResourceLocation, CopyResult> entries;

	EntryMap(Map<ResourceLocation, CopyResult> entries) {
		this.entries = entries;
	}

	public Map<ResourceLocation, CopyResult> getEntries() {
		return entries;
	}
}
