/*
 * Splits items that have a thumbnail into compatible and incompatible ones, keeping one side as
 * set by the mode. An item counts as incompatible when it is marked, when its video codec is in a
 * fixed set, or when its lowercased file extension is in an excluded set.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Sets;

import de.lanteno.file.FileUtils;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.components.index.MetadataType;

import java.util.Set;

public class CompatibilityFilter extends AbstractFilter {

	private CompatibilityMode mode;

	private static final Set<Codec2> incompatibleCodecs;

	static {
		incompatibleCodecs = Sets.newHashSet(Codec2.R3D, Codec2.BRAW, Codec2.ARRIRAW);
	}

	private static final Set<String> excludedExtensions;

	static {
		excludedExtensions = Sets.newHashSet("crm");
	}

	public CompatibilityFilter(CompatibilityMode mode) {
		super(MetadataType.AV_FOUNDATION_METADATA, MetadataType.TECHNICAL_METADATA);
		this.mode = mode;
	}

	private boolean isIncompatible(ViewItem item) {
		String extension = FileUtils.getExtension(item.getFileName());
		if (extension != null) {
			// Lowercasing makes the extension lookup case-insensitive, so "CRM" matches "crm". A
			// null extension stays null and is not found in the set.
			extension = extension.toLowerCase();
		}
		return item.isMarked() || incompatibleCodecs.contains(item.getVideoStream()) || excludedExtensions.contains(extension);
	}

	public boolean matches(ViewItem f) {
		// Items without a thumbnail fail in both modes.
		if (f.hasThumbnail()) {
			if (mode == CompatibilityMode.INCOMPATIBLE_FILES) {
				return isIncompatible(f);
			}
			return !isIncompatible(f);
		}
		return false;
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}
}
