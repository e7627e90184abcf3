package de.lanteno.mediatool.filter;

import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.index.MetadataType;

class EssenceFilter extends AbstractFilter {

	final EssenceRole essence;

	EssenceFilter(MetadataType[] needs, EssenceRole essence) {
		super(needs);
		this.essence = essence;
	}

	@Override
	public boolean matches(ViewItem item) {
		EssenceRole mediaItemEssence = item.getSource();
		// Items without a role never match.
		if (mediaItemEssence == null) {
			return false;
		}
		// When filtering for proxies, only proxies that are not spanned over several files match
		// (ViewItem.isFavorite reads the item's proxy-spanned flag).
		if (essence == EssenceRole.PROXY && mediaItemEssence == EssenceRole.PROXY) {
			return !item.isFavorite();
		} else {
			return mediaItemEssence == essence;
		}
	}

}
