/*
 * Store interface, itself a Resolver, that reads and writes media items per mount-point path. It
 * also keeps a store-wide tag list and the field definitions.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.content.IoSource;
import de.lanteno.watch.Resolver;

import java.util.Date;
import java.util.List;

public interface MetadataStore extends Resolver {

	public Date getModifiedDate(IoSource fileHandle);

	public void setItemFlag(MountPointPath context, final boolean flagged);

	void addListener(final MountPoint store);

	public MediaItem getItem(MountPointPath context);

	public void putItem(MountPointPath context, MediaItem item);

	public List<CacheKey> getAllTags();
	
	/**
	 * Looks up a tag by its string key. What comes back for an unknown key is up to the
	 * implementation.
	 */
	public CacheKey findTag(String key);

	public void addTag(CacheKey cacheKey);

	public void removeTag(CacheKey cacheKey);

	public FieldGroup getFieldGroup();

	public void addField(FieldDefinition field);

	public FieldDefinition getField(String fieldKey);

}
