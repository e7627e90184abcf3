/*
 * Metadata provider that answers requests for MountPath by asking the mount point registry:
 * folders are looked up by location, and other nodes and IO sources by descriptor.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Adaptable;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.IoSource;
import de.lanteno.volume.cache.MetaDataProvider;

import java.util.ArrayList;
import java.util.List;

public class MountPathProvider
	implements MetaDataProvider
{
	private MountPointRegistry registry;
	/**
	 * Static and filled once; getSupportedTypes returns this shared list itself.
	 */
	private static List<Class<?>> supportedTypes = new ArrayList<>();

	static
	{
		supportedTypes.add(MountPath.class);
	}

	public MountPathProvider(MountPointRegistry registry)
	{
		this.registry = registry;
	}

	@Override
	public List<Class<?>> getSupportedTypes()
	{
		return supportedTypes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getMetaData(Adaptable source, Class<T> type)
	{
		if (source instanceof Folder)
		{
			return (T) registry.systemIdOfLocation(FsNode.toDirectory(source));
		}
		else if (source instanceof FsNode || source instanceof IoSource)
		{
			return (T) registry.systemIdOfDescriptor((IoSource) source);
		}
		else
		{
			throw new IllegalArgumentException(
				"This provider only is only applicable for instances of " + FsNode.class.getName()
					+ " and " + IoSource.class.getName());
		}
	}
}
