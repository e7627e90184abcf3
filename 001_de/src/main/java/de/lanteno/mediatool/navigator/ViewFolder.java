package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.VolumeProvider;

/**
 * A view folder and detail information for a folder in the navigator tree, using an {@link FsPath} to locate
 * the folder and identify the entry in the index.
 * 
 * @see de.lanteno.media.components.index.FolderIndexEntry
 * @see ViewNode
 * @see ViewVolume
 *
 */
public class ViewFolder extends ViewNode {

	/**
	 * Create the view folder for the given path.
	 * 
	 * @param provider		the volume provider associated with the volume this entry is located on.
	 * @param entry			the folder index entry for which to create the view instance.
	 * @throws IllegalArgumentException if the entry points to the root path or the provider id does not match the volume id of the entry.
	 */
	ViewFolder(VolumeProvider provider, FolderIndexEntry entry) {
		super(provider, entry);
		// ViewNode accepts a null entry, so a folder has to reject null here, before getLocation()
		// is called below. The provider is already non-null because the super constructor checks
		// it.
		Preconditions.checkNotNull(entry);
		Preconditions.checkArgument(!FsPath.ROOT.equals(entry.getLocation()),
				"attempt to instantiate view folder for root");
		Preconditions.checkArgument(provider.getId().equals(entry.getVolumeId()),
				"Volume provider does not match id in index entry: provider " + provider + ", entry " + entry);
	}

	@Override
	public FsPath getPath() {
		return entry.getLocation();
	}

	@Override
	public String getName() {
		return entry.getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ViewFolder)) {
			return false;
		}
		ViewFolder other = (ViewFolder)obj;
		// Equal when provider and path are equal. A ViewFolder never equals a ViewVolume, because
		// the instanceof test fails first.
		return getKey().equals(other.getKey());
	}
	
	@Override
	public int hashCode() {
		// Uses the same provider and path that getKey() wraps, so it stays in step with equals.
		return provider.hashCode() + 31 * getPath().hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("[ViewFolder provider: %s, path: %s, loaded: %b]", provider, getPath(), isLoaded());
	}
}
