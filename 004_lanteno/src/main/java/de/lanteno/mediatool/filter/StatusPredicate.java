package de.lanteno.mediatool.filter;

import de.lanteno.media.components.container.EssenceType;
import de.lanteno.media.components.index.MetadataType;

/**
 * Items without an essence type never match.
 */
class StatusPredicate extends AbstractMediaFilter {

	final EssenceType status;
	
	StatusPredicate(MetadataType[] types, EssenceType status) {
		super(types);
		this.status = status;
	}
	
	public boolean matches(ViewItem mediaItem) {
		EssenceType essType = mediaItem.getEssenceType();
		if (essType == null) {
			return false;
		}
		// When PROXY is the status being searched for, only unresolved proxies match.
		if (status == EssenceType.PROXY && essType == EssenceType.PROXY) {
			return !mediaItem.getEssenceState().isResolved();
		}
		return essType == status;
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches((ViewItem) input);
	}
}
