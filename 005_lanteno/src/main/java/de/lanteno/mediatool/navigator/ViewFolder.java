/*
 * Navigator node for a non-root folder of a provider; its path comes from the index entry and its
 * identity is the provider location key.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.filesystem.FilePath;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.MediaProvider;

/**
 * view node for a folder below the root of a volume
 */
public class ViewFolder extends ViewNode
{
	ViewFolder(MediaProvider volumeProvider, FolderIndexingState indexEntry)
	{
		super(volumeProvider, indexEntry);
		// The provider is checked by the super constructor; here the entry must exist, must not be
		// the root (ViewVolume covers that) and must belong to this provider, so an entry with
		// another provider id throws IllegalArgumentException.
		Preconditions.checkNotNull(indexEntry);
		Preconditions.checkArgument(!FilePath.ROOT.equals(indexEntry.getPath()), 
			"attempt to instantiate view folder for root");
		Preconditions.checkArgument(volumeProvider.getId().equals(indexEntry.getProviderId()),
			"Volume provider does not match id in index entry: provider "
			+ volumeProvider + ", entry " + indexEntry);
	}
	@Override
	public FilePath getPath()
	{
		return this.indexEntry.getPath();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		if (obj instanceof ViewFolder)
		{
			ViewFolder x = (ViewFolder)obj;
			isEqual = this.getKey().equals(x.getKey());
		}
		return isEqual;
	}
	
	@Override
	public int hashCode()
	{
		// Built from provider and path, the same parts that make up the key compared in equals.
		int hashCode = this.provider.hashCode() + 31 * this.getPath().hashCode();
		return hashCode;
	}
	
	@Override
	public String toString()
	{
		return String.format("[ViewFolder provider: %s, path: %s, loaded: %b]", 
			this.provider, this.getPath(), this.getLoaded());
	}
}
