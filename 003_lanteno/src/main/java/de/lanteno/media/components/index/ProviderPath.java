package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.logging.ObjectLabels;

/**
 * Immutable value pairing a provider with a path inside it.
 */
public class ProviderPath
{
	private final MediaProvider provider;
	private final Path2 path;
	
	/**
	 * Both arguments are rejected if null, so every instance has a provider and a path.
	 */
	public ProviderPath(MediaProvider provider, Path2 path)
	{
		Preconditions.checkNotNull(provider, "Provider must not be null");
		Preconditions.checkNotNull(path, "Path must not be null");
		
		this.provider = provider;
		this.path = path;
	}
	
	public MediaProvider getProvider()
	{
		return provider;
	}
	
	public Path2 getPath()
	{
		return path;
	}
	
	/**
	 * Walks one level up and keeps the same provider. At ROOT it returns null, so a loop calling
	 * getParent ends there. For example, a path two levels deep reaches ROOT after two calls and
	 * null on the third.
	 */
	public ProviderPath getParent()
	{
		return path.equals(Path2.ROOT) ? null : new ProviderPath(provider, path.getParent());
	}
	
	/**
	 * Returns a folder by resolving the path against the volume root of the provider.
	 * 
	 * @return Folder
	 */
	public Folder resolveFolder()
	{
		return provider.getFileSystem().getFolderResolver().resolve(path);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((provider == null) ? 0 : provider.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProviderPath other = (ProviderPath) obj;
		if (path == null)
		{
			if (other.path != null)
				return false;
		}
		else if (!path.equals(other.path))
			return false;
		if (provider == null)
		{
			if (other.provider != null)
				return false;
		}
		else if (!provider.equals(other.provider))
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		return provider.getName() + ":" + ObjectLabels.label((Object) path);
	}
}
