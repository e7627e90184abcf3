package de.lanteno.mediatool.filter;

import com.google.common.collect.Sets;

import de.lanteno.core.files.FileNames;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.components.index.MetadataType;

import java.util.Set;

/**
 * Category that puts all files into a single virtual folder that are detected as incompatible according to the information that OSX exposes
 * through its AVFoundation framework.
 * 
 */
public class CompatibilityFilter extends AbstractMediaFilter {
	
	private CompatibilityMode mode;
	
	/**
	 * Static and shared by every instance; matched against the item's media format.
	 */
	private static final Set<CodecIds> EXCLUDED_FORMATS = Sets.newHashSet(CodecIds.UNSUPPORTED_VIDEO_CODEC,
			CodecIds.UNSUPPORTED_AUDIO_CODEC, CodecIds.UNSUPPORTED_IMAGE_CODEC);
	
	/**
	 * Entries must be lower case, because extensions are lower-cased before the lookup.
	 */
	private static final Set<String> EXCLUDED_EXTENSIONS = Sets.newHashSet("crm");
	
	/**
	 * Constructor.
	 * 
	 * @param mode Determines whether the filter should exclude incompatible files.
	 */
	public CompatibilityFilter(CompatibilityMode mode) {
		super(MetadataType.AV_FOUNDATION_METADATA, MetadataType.TECHNICAL_METADATA);
		this.mode = mode;
	}
	
	/**
	 * Checks whether the item is not supported according to one of the exclusion rules.
	 * 
	 * @return <code>true</code> when the item matches an exclusion rule, <code>false</code> otherwise.
	 */
	private boolean isIncompatible(MediaItem item) {
		// A file name without an extension yields null, which is never in the set.
		final String extension = FileNames.getExtension(item.getFileName());
		return item.isUnsupportedByAvFoundation() ||
				EXCLUDED_FORMATS.contains(item.getMediaFormat()) || 
				EXCLUDED_EXTENSIONS.contains(extension == null ? null : extension.toLowerCase());
	}
	
	/**
	 * Items whose file no longer exists never match, whichever mode is set. Otherwise the mode
	 * picks between the exclusion result and its negation.
	 */
	public boolean matches(MediaItem item) {
		if (item.exists()) {
			if (CompatibilityMode.INCOMPATIBLE_FILES == this.mode) {
				return isIncompatible(item);
			} else {
				return !isIncompatible(item);
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean apply(Object input) {
		return matches((MediaItem) input);
	}
}
