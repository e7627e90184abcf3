package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.base.Nameable;
import de.lanteno.filesystem.Directory;
import de.lanteno.filesystem.FilePath;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderLocation;

/**
 * navigator node that refers to a media provider and its index entry
 */
public abstract class ViewNode implements Nameable
{
	/**
	 * Never null. Subclass keys and equality are built from this provider.
	 */
	protected final MediaProvider provider;
	private boolean loaded;
	/**
	 * May be null for a volume that has no index entry. Subclasses and accessors check for this.
	 */
	protected final FolderIndexingState indexEntry;
	
	protected ViewNode(MediaProvider provider, FolderIndexingState indexEntry)
	{
		Preconditions.checkNotNull(provider);
		this.provider = provider;
		this.indexEntry = indexEntry;
	}

	/**
	 * factory method, creates a view node
	 * @param provider underlying provider
	 * @param indexEntry underlying index entry
	 * @return view node, never null
	 */
	public static ViewNode create(MediaProvider provider, FolderIndexingState indexEntry)
	{
		// The entry must not be null here, since its path is read. A root path yields a volume,
		// any other path a folder.
		return FilePath.ROOT.equals(indexEntry.getPath()) ? new ViewVolume(provider, indexEntry) : new ViewFolder(provider, indexEntry);		
	}
	
	public MediaProvider getProvider()
	{
		return this.provider;
	}
	
	public FolderIndexingState getIndexEntry()
	{
		return this.indexEntry;
	}
	
	/**
	 * get path of associated directory in file system
	 * @return file path
	 */
	public abstract FilePath getPath();
	
	/**
	 * Package-private, so only navigator code can mark a node as loaded.
	 */
	void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
	
	/**
	 * indicates if the node has been marked as loaded
	 * @return true if the node has been marked as loaded
	 */
    boolean getLoaded()
	{
		return this.loaded;
	}
	
    /**
     * returns key that uniquely identifies the element represented by this view node within the navigator
     * @return unique key, never null
     */
    public ProviderLocation getKey()
    {
    	// Builds a new location on every call from the provider and getPath. Subclass equality
    	// relies on this.
    	return new ProviderLocation(this.provider, this.getPath());
    }
   
    @Override
    public String getName()
    {
    	// Dereferences the index entry, so a subclass that allows a null entry must override this,
    	// as ViewVolume does.
    	return this.indexEntry.getName();
    }
    
	/**
	 * looks up the directory at this node's path in the provider's store
	 * @return directory for this node's path
	 */
	public Directory getNode()
	{
		// Resolves the path against the root directory of the provider's store on every call.
		return this.provider.getStore().getRootDirectory().resolve(this.getPath());
	}
	
	/**
	 * indicates if node has been indexed yet
	 * @return true if node is indexed
	 */
	public boolean isIndexed()
	{
		// False when there is no index entry.
		return this.indexEntry != null &&  this.indexEntry.isIndexed();
	}

	/**
	 * indicates if node is ejectable
	 * @return true if node is ejectable
	 */
	public boolean isEjectable()
	{
		return this.indexEntry != null && this.indexEntry.isEjectable();
	}
	
	/**
	 * display name taken from the index entry
	 * 
	 * @return device label or null
	 */
	public String getLabel()
	{
		return this.indexEntry != null ? this.indexEntry.getDisplayName() : null;
	}
}
