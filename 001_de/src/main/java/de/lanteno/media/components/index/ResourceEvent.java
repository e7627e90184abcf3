/*
 * Event telling a volume provider's listeners that a set of paths changed in the way given by its
 * type, together with a recursive flag. The paths collection is stored as passed and is not
 * copied.
 */
package de.lanteno.media.components.index;

import java.util.Collection;

import de.lanteno.content.FsPath;

public class ResourceEvent extends ProviderHolder {

	private final ResourceEventType type;
	private final boolean recursive;
	/**
	 * getPaths returns this same collection, so later changes by whoever created the event show
	 * through.
	 */
	private Collection<FsPath> paths;
	
	ResourceEvent(VolumeProvider owner, ResourceEventType type, Collection<FsPath> paths, boolean recursive) {
		super(owner);
		this.type = type;
		this.paths = paths;
		this.recursive = recursive;
	}

	public Collection<FsPath> getPaths() {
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
