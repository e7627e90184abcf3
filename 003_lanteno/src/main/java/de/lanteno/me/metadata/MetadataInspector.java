package de.lanteno.me.metadata;

import de.lanteno.content.FileObject;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;

public class MetadataInspector {
	private final MediaCacheManager recorder;

	public MetadataInspector(MediaCacheManager recorder) {
		this.recorder = recorder;
	}

	/**
	 * Clears every cache entry; this overload does not scan anything.
	 */
	public void scan() {
		recorder.clearAllCache();
	}

	/**
	 * Recursively clears technical metadata, thumbnails and keyframes below the given object.
	 */
	public void scan(FileObject fileObject) {
		this.scan(fileObject, true, CacheType.TECHNICAL_METADATA, CacheType.THUMBNAILS, CacheType.KEYFRAMES);
	}

	public void scan(FileObject source, boolean recursive, CacheType... cacheTypes) {
		recorder.clearCacheWithSupplier(source, recursive, null, cacheTypes);
	}
}
