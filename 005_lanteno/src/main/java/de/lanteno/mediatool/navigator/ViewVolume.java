/*
 * Navigator node for a provider's root: the path is always ROOT, the name comes from the provider,
 * and the index entry may be null, in which case every boolean query returns false and every
 * string getter returns null. Equality and hash use the provider location key, so two volumes for
 * one provider are equal.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.filesystem.FilePath;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.MediaProvider;

/**
 * view node for the root of a volume
 */
public class ViewVolume extends ViewNode
{
	public ViewVolume(MediaProvider provider, FolderIndexingState indexEntry)
	{
		super(provider, indexEntry);
		// A null entry is allowed; a non-null one must point at the root path.
		Preconditions.checkArgument(indexEntry == null || FilePath.ROOT.equals(indexEntry.getPath()),
			"Index entry for view volume does not point to root path");
	}
	@Override
	public FilePath getPath()
	{
		return FilePath.ROOT;
	}

	@Override
	public String getName()
	{
		// Taken from the provider rather than the index entry, so it also works when the entry is
		// null.
		return this.getProvider().getName();
	}
	
	public boolean isAvailable()
	{
		// True only when an entry exists and reports the volume connected.
		return this.indexEntry != null && this.indexEntry.isVolumeConnected();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ViewVolume))
		{
			return false;
		}
		else
		{
			return this.getKey().equals(((ViewVolume)obj).getKey());
		}
	}
	
	@Override
	public int hashCode()
	{
		return this.getKey().hashCode();
	}
	
	@Override
	public String toString()
	{
		return "ViewVolume [" + this.getName() + "]";
	}
	
	public String describe()
	{
		// Longer than toString, for diagnostics; prints n/a for a missing entry.
		return "ViewVolume [" + this.getName() + "]" + ", isAvailable=" + this.isAvailable() 
				+ ", volume provider" + this.provider 
				+ ", index entry: " + (this.indexEntry != null ? this.indexEntry.describe() : "n/a");
	}

	public boolean isHidden() 
	{
		return this.indexEntry != null && this.indexEntry.isInternalDriveRoot();
	}

	public boolean isLocked()
	{
		return this.indexEntry != null && this.indexEntry.isNetworkDriveRoot();
	}
	
	public boolean isReadOnly()
	{
		return this.indexEntry != null && this.indexEntry.isRemovableDriveRoot();
	}

	public boolean isSystem() 
	{
		return this.indexEntry != null && this.indexEntry.isUserHome();
	}

	public String getVolumeLabel() 
	{
		return this.indexEntry != null ? this.indexEntry.getExtraPathInfo() : null;
	}

	public boolean isMounted() 
	{
		return this.indexEntry != null && this.indexEntry.isMountPointRoot();
	}

	public String getVolumeUuid() 
	{
		return this.indexEntry != null ? this.indexEntry.getMountPointCharacter() : null;
	}
	
}
