/*
 * Matches items whose source role equals the given role. Items without a role never match, and for
 * PROXY the item's access info must also not be locked.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.index.MetadataType;

class StatusPredicate extends AbstractMediaFilter {

	final EssenceRole status;
	
	StatusPredicate(MetadataType[] types, EssenceRole status) {
		super(types);
		this.status = status;
	}
	
	public boolean matches(ViewItem mediaItem) {
		EssenceRole essType = mediaItem.getSource();
		if (essType == null) {
			return false;
		}
		if (status == EssenceRole.PROXY && essType == EssenceRole.PROXY) {
			return !mediaItem.getAccessInfo().isLocked();
		}
		return essType == status;
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches((ViewItem) input);
	}
}
