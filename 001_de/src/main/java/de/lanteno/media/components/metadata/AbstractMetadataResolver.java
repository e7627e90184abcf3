package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;

/**
 * Resolver that resolves items and item folders the same way.
 */
public abstract class AbstractMetadataResolver extends BaseItemResolver
{
	/**
	 * Subclasses implement a single lookup that serves both items and item folders.
	 */
	abstract RegularFile resolve( MountPath path );

	@Override
	public RegularFile resolveLocal( MountPath path )
	{
		return resolve( path );
	}

	@Override
	public RegularFile resolveRemote( MountPath path )
	{
		return resolve( path );
	}
}
