/*
 * Reports a change to paths within a provider's volume, with a flag for whether it applies
 * recursively below those paths.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Path2;

import java.util.Collection;

public class VolumeResourceEvent extends ProviderHolder {
	
	private final ResourceEventType type;
	
	private final boolean recursive;
	
	private Collection<Path2> paths;
	
	public enum ResourceEventType {
		
		FOLDERS_CHANGED,
		FOLDERS_REMOVED,
		FOLDERS_ADDED,
		ITEMS_ADDED,
		ITEMS_REMOVED,
		ITEMS_MODIFIED,
		DESCRIPTIVE_METADATA_CHANGED
	}

	VolumeResourceEvent(VolumeProvider provider, ResourceEventType type, Collection<Path2> paths, boolean recursive) {
		super(provider);
		this.type = type;
		// Stored as passed, not copied: getPaths returns this same collection, so changes made to
		// it by the sender or by any reader are visible to all of them.
		this.paths = paths;
		this.recursive = recursive;
	}

	public Collection<Path2> getPaths() {
		return paths;
	}

	public ResourceEventType getType() {
		return type;
	}

	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public String toString() {
		return "[VolumeProviderResourceEvent type:" + getType() + ", paths: " + paths + ", recursive: " + recursive + "]";
	}
}
