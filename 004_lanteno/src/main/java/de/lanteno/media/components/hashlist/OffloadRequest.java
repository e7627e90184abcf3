/*
 * Value holder for one offload: source and destination locations, a map of per-entry failures and
 * a callback, all set once in the constructor.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.ImmutableMap;

import de.lanteno.io.ResourceEntry;
import de.lanteno.io.ResourceLocation;

import java.util.Map;
import java.util.function.Supplier;

public class OffloadRequest {

	final ImmutableMap<ResourceEntry, Exception> failures;
	final Supplier<Void> callback;

	final ResourceLocation source;
	final ResourceLocation destination;

	public OffloadRequest(ResourceLocation source, ResourceLocation destination, Map<ResourceEntry, Exception> failures, Supplier<Void> callback) {
		this.source = source;
		this.destination = destination;
		// ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map are not seen
		// here, and it throws NullPointerException on a null map, key or value.
		this.failures = ImmutableMap.copyOf(failures);
		this.callback = callback;
	}

	public ResourceLocation getSource() {
		return source;
	}

	public ResourceLocation getDestination() {
		return destination;
	}

	public ImmutableMap<ResourceEntry, Exception> getFailures() {
		return failures;
	}

	public Supplier<Void> getCallback() {
		return callback;
	}

}
