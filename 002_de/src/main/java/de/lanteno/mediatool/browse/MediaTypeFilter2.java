/*
 * Accepts view items whose content kind has the given media type. A null type accepts every item,
 * and an item without a content kind is rejected. FilterCategory uses it for the "All" option of
 * each category.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.ContentType2;

class MediaTypeFilter2 implements Predicate<ViewItem> {
	final de.lanteno.content.MediaType type;
	final FilterCategory category;

	MediaTypeFilter2(FilterCategory category, de.lanteno.content.MediaType type) {
		this.category = category;
		this.type = type;
	}

	public boolean matches(ViewItem data) {
		if (type == null) {
			return true;
		}
		final ContentType2 itemType = data.getContentKind();
		if (itemType == null) {
			return false;
		}
		return itemType.getMediaType() == type;			
	}
	
	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

	
}
