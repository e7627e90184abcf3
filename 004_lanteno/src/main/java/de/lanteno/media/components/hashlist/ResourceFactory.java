/*
 * Static helpers that wrap a list, a location or a result map into ResourceBatch, ResourceWrapper
 * or EntryMap, passing arguments through unchanged.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.io.ResourceLocation;

import java.util.List;
import java.util.Map;

/** creates wrapper objects around resources and results */
class ResourceFactory {

	static ResourceBatch createBatch(List<ResourceLocation> items) {
		return new ResourceBatch(items);
	}

	static ResourceWrapper createWrapper(ResourceLocation root) {
		return new ResourceWrapper(root);
	}

	static EntryMap createEntryMap(Map<ResourceLocation, CopyResult> results) {
		return new EntryMap(results);
	}
}
