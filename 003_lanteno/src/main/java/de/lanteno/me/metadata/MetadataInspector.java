/*
 * Clears cached media data, either all of it or per item for chosen cache types.
 */
package de.lanteno.me.metadata;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;
import de.lanteno.media.components.metadata.MediaMetadataCache;

import java.util.Arrays;

public class MetadataInspector {
	private final MediaMetadataCache recorder;

	public MetadataInspector(MediaMetadataCache recorder) {
		this.recorder = recorder;
	}

	public void scan() {
		recorder.clearCache();
	}

	public void scan(FsNode fileObject) {
		// Defaults to a recursive clear of technical metadata, thumbnails and keyframes.
		this.scan(fileObject, true, CacheType.TECHNICAL_METADATA, CacheType.THUMBNAILS, CacheType.KEYFRAMES);
	}

	public void scan(FsNode source, boolean recursive, CacheType... cacheTypes) {
		// Each cache type maps to the extraction kind of the same name, and valueOf throws
		// IllegalArgumentException for a name with no such kind. The third argument is always null
		// here.
		recorder.clearItemCaches(source, recursive, null,
				Arrays.stream(cacheTypes).map(type -> ExtractionKind.valueOf(type.name())).toArray(ExtractionKind[]::new));
	}
}
