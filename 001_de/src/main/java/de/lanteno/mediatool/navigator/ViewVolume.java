package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.VolumeProvider;

/**
 * A view volume and associated detail information for a volume in the navigator tree.
 * @see ViewNode
 * @see ViewFolder
 *
 */
public class ViewVolume extends ViewNode {

	/**
	 * Creates a view volume for the given volume provider and optional index entry.
	 * 
	 * @param provider		the volume provider
	 * @param entry			the index entry. Must point to the root folder of the volume.
	 */
	public ViewVolume(VolumeProvider provider, FolderIndexEntry entry) {
		// Unlike a folder, a volume may have a null entry. Every accessor below returns false or
		// null in that case.
		super(provider, entry);
		// root path is implied.
		Preconditions.checkArgument(entry == null || FsPath.ROOT.equals(entry.getLocation()), "Index entry for view volume does not point to root path");
	}
	
	@Override
	public FsPath getPath() {
		// Always root, even without an entry, so getKey() still works for a volume with a null
		// entry.
		return FsPath.ROOT;
	}

	/**
	 * Returns the volume name as defined by the volume provider.
	 */
	@Override
	public String getName() {
		// Takes the name from the provider rather than the entry. ViewNode.getName() would throw
		// on a null entry.
		return getProvider().getName();
	}

	/**
	 * Test if root volume exists. Not available if the entry is null or the volume is not connected.
	 */
	public boolean isAvailable() {
		// False without an entry, whatever the state of the provider.
		return entry != null && entry.isVolumeConnected();
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ViewVolume)) {
			return false;
		}
		ViewVolume other = (ViewVolume)obj;
		return getKey().equals(other.getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
	@Override
	public String toString() {
		return "ViewVolume [" + getName() + "]";
	}
	
	public String describe() {
		// Prints "n/a" instead of calling describe() on a missing entry.
		return "ViewVolume [" + getName() + "], isAvailable=" + isAvailable() + ", volume provider" + provider + ", index entry: " + (entry != null ? entry.describe() : "n/a");
	}

	/**
	 * Alias of {@link FolderIndexEntry#isInternalDriveRoot()}, false if there is no index entry.
	 */
	public boolean hasLoadedChildren() {
		return entry != null && entry.isInternalDriveRoot();
	}

	/**
	 * Tests if the volume is locked. This is the alias of
	 * {@link FolderIndexEntry#isNetworkDriveRoot()} 
	 */
	public boolean isLocked() {
		return entry != null && entry.isNetworkDriveRoot();
	}
	
	/**
	 * Tests if the volume is read only. This is the alias of
	 * {@link FolderIndexEntry#isRemovableDriveRoot()} 
	 */
	public boolean isReadOnly() {
		return entry != null && entry.isRemovableDriveRoot();
	}
	
	/**
	 * Tests if this is the local user home.
	 * @see FolderIndexEntry#isUserHome()
	 */
	public boolean isMounted() {
		return entry != null && entry.isUserHome();
	}
	
	/**
	 * Tests if this is a removable device.
	 * @see FolderIndexEntry#isVolumeReadOnly()
	 */
	public boolean isRemovable() {
		return entry != null && entry.isVolumeReadOnly();
	}
	
	/**
	 * Returns the volume ID as used by the index entry.
	 * @see FolderIndexEntry#getExtraPathInfo()
	 * @return	volume id, if available. Null if no index entry is available.
	 */
	public String getVolumeId() {
		// Null without an entry. Callers have to handle a null id.
		return entry != null ? entry.getExtraPathInfo() : null;
	}
	
	/**
	 * Tests if this is a mount point with an ejectable volume.
	 * @see FolderIndexEntry#isMountPointRoot()
	 */
	public boolean isEjectable() {
		return entry != null && entry.isMountPointRoot();
	}
	
	/**
	 * Returns the "mount point character", null if there is no index entry.
	 */
	public String getVolumeLabel() {
		// Null without an entry, the same as getVolumeId().
		return entry != null ? entry.getMountPointCharacter() : null;
	}

}
