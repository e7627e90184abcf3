package de.lanteno.me.metadata;

import de.lanteno.content.FsNode;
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
	public void scan(FsNode fileObject) {
		this.scan(fileObject, true, CacheType.TECHNICAL_METADATA, CacheType.THUMBNAILS, CacheType.KEYFRAMES);
	}

	public void scan(FsNode source, boolean recursive, CacheType... cacheTypes) {
		recorder.clearCacheWithSupplier(source, recursive, null, cacheTypes);
	}
}
