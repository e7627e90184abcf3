package de.lanteno.mediatool.navigator;

import com.google.common.base.Preconditions;

import de.lanteno.base.Named2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeProvider;

/**
 * {@link VolumeProvider} key and {@link FolderIndexEntry} for a single node in the navigator tree.
 * 
 * @see ViewVolume
 * @see ViewFolder
 *
 */
public abstract class ViewNode implements Named2
{
	/**
	 * Set only through the package-private setter. It is not part of the key, equals or hashCode.
	 */
	private boolean loaded;
	protected final VolumeProvider provider;
	protected final FolderIndexEntry entry;

	/**
	 * Creates a view node for the given volume provider and index entry.
	 * 
	 * @param provider		volume provider instance
	 * @param entry			index entry
	 * @throws NullPointerException	if the provider is null
	 */
	protected ViewNode(VolumeProvider provider, FolderIndexEntry entry) {
		// The provider is required. The entry may be null, because ViewVolume allows it.
		Preconditions.checkNotNull(provider);
		this.provider = provider;
		this.entry = entry;
	}

	/**
	 * Creates a view node for the given volume provider and index entry.
	 * Depending on the index entry, a {@link ViewFolder} or a {@link ViewVolume} is created,
	 * 
	 * 
	 * @param provider		volume provider instance
	 * @param entry			index entry. Must not be null.
	 * @return				an instance of {@link ViewVolume} if the index entry points to root.
	 * 						Otherwise and instance of {@link ViewFolder}.
	 * 
	 * @throws IllegalArgumentException		if the provider does not match the volume of the entry.
	 */
	public static ViewNode create(VolumeProvider provider, FolderIndexEntry entry) {
		// The entry must not be null, or getLocation() throws NullPointerException. The root path
		// gives a ViewVolume and any other path a ViewFolder. This matches ViewFolder rejecting
		// root.
		if (FsPath.ROOT.equals(entry.getLocation())) {
			return new ViewVolume(provider, entry);
		}
		else {
			return new ViewFolder(provider, entry);
		}
	}

	/**
	 * Returns the volume provider instance for this node.
	 * @return	non-null volume provider instance
	 */
	public VolumeProvider getProvider() {
		return provider;
	}

	/**
	 * Returns the index entry.
	 * @return	associated index entry. Can be null.
	 */
	public FolderIndexEntry getEntry() {
		return entry;
	}

	/**
	 * Returns the path of this node in its volume.
	 * 
	 * @return path withing volume.
	 */
	public abstract FsPath getPath();
	
	/**
	 * Flag indicating that this node has been loaded.
	 * @param loaded	true if node is loaded.
	 */
	void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	/**
	 * Indicating that this node has been loaded.
	 */
	boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns a unique key identifying the view node as provider and
	 * path in the volume.
	 * @return	non-null key
	 */
	public ProviderPath getKey() {
		// Builds a new key on every call. The equals methods of the subclasses compare these keys.
		return new ProviderPath(provider, getPath());
	}

	/**
	 * Return the name to be used in the UI.
	 * @return name of the entry
	 */
	@Override
	public String getName() {
		// Throws NullPointerException when the entry is null. ViewVolume overrides this for that
		// reason.
		return entry.getName();
	}
	
	/**
	 * Return the full information on this path.
	 */
	public Folder getInfo() {
		// Resolved through the provider's volume, so it does not depend on the index entry.
		return provider.getVolume().getRoot().resolveFolderPath(getPath());
	}
	
	/**
	 * Tests {@link FolderIndexEntry#isWritable()} if the entry is not null.
	 */
	public boolean isDirectory() {
		return entry != null && entry.isWritable();
	}
	
	/**
	 * Tests {@link FolderIndexEntry#isReadable()} if the entry is not null.
	 */
	public boolean isHidden() {
		return entry != null && entry.isReadable();
	}

	/**
	 * Returns {@link FolderIndexEntry#getDisplayName()} if entry is not null.
	 */
	public String getEntryPath() {
		return entry != null ? entry.getDisplayName() : null;
	}
}
