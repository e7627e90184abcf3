/*
 * Groups selectable content-type filters under a display name: each category starts with an "All"
 * entry backed by a MediaTypePredicate, followed by one ViewerFilter per MIME type of its media
 * type. allCategories builds the fixed list, and categories compare equal by name alone.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.List;

public class FilterCategory {
	
	private final String name;
	private List<ViewerFilter> items = new ArrayList<>();
	
	public FilterCategory(MediaType type) {
		this.name = LineSeparators.normalize(type.toString());
		// The All entry is added before the loop, so it always sits at index 0 ahead of the
		// per-MIME-type filters.
		addAnyItem(type);
		for (ContentType2 ct : type.getMimeTypes()) {
			items.add(new ViewerFilter(ct));
		}
	}
	
	public FilterCategory(String name) {
		this.name = name;
		// A null media type makes the All entry accept every item, and no MIME entries are added.
		addAnyItem(null);
	}
	
	private void addAnyItem(MediaType type) {
		items.add(new ViewerFilter(Resources.getText("BrowsePanel.Filters.Type.ContentType.All"), new MediaTypePredicate(this, type)));
	}
	
	/**
	 * Returns the live list, so changes a caller makes also alter this category.
	 */
	public List<ViewerFilter> getItems() {
		return items;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FilterCategory)) {
			return false;
		}
		return ((FilterCategory) obj).name.equals(name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Yields four categories: the catch-all "Any" one first, then video, audio and image in that
	 * order.
	 */
	public static List<FilterCategory> allCategories() {
		MediaType[] values = new MediaType[] {MediaType.VIDEO, MediaType.AUDIO, MediaType.IMAGE};
		List<FilterCategory> items = new ArrayList<>();
		items.add(new FilterCategory(Resources.getText("BrowsePanel.Filters.Type.Category.Any")));
		for (MediaType v : values) {
			items.add(new FilterCategory(v));
		}
		return items;
	}

}
