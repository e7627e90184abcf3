/*
 * Holds a single resource location, set once at construction and returned by getResource().
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.io.ResourceLocation;

public class ResourceWrapper {

	private final ResourceLocation resource;

	ResourceWrapper(ResourceLocation resource) {
		this.resource = resource;
	}

	public ResourceLocation getResource() {
		return resource;
	}
}
