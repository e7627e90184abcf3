/*
 * Groups filter options under a display name. A media-type category holds an "All" option that
 * accepts items whose content kind has that media type, followed by one option per type the
 * category lists. A category built from a plain name holds only an "All" option, which accepts
 * every item. defaultCategories builds the list the filters start from.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.MediaType;
import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.List;

public class FilterCategory {

	private final String name;
	/**
	 * Options keep insertion order, and each constructor adds the "All" option first, so it always
	 * leads the list.
	 */
	private List<FilterOption> options = new ArrayList<FilterOption>();

	public FilterCategory(de.lanteno.content.MediaType category) {
		name = Interpolator.toDisplayName(category.toString());
		addTypeOption(category);
		for (MediaType type : category.getTypes()) {
			options.add(new FilterOption(type));
		}	
	}
	
	public FilterCategory(String name) {
		this.name = name;
		addTypeOption(null);
	}
	
	/**
	 * A null kind makes MediaTypeFilter2 match every item.
	 */
	private void addTypeOption(final de.lanteno.content.MediaType kind) {
		options.add(new FilterOption(Resources.getString("BrowsePanel.Filters.Type.ContentType.All"), new MediaTypeFilter2(this, kind)));		
	}
	
	public List<FilterOption> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Two categories are equal when their names match, whatever options they hold, and hashCode
	 * uses the same name.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FilterCategory)) {
			return false;
		} else {
			return ((FilterCategory) other).name.equals(name);
		}
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns four categories in this order: the "Any" category, then VIDEO, AUDIO and IMAGE.
	 */
	public static List<FilterCategory> defaultCategories() {
		final de.lanteno.content.MediaType[] createdForFilters = { de.lanteno.content.MediaType.VIDEO, de.lanteno.content.MediaType.AUDIO, de.lanteno.content.MediaType.IMAGE };
		
		final List<FilterCategory> defaultCategories = new ArrayList<FilterCategory>();
		defaultCategories.add(new FilterCategory(Resources.getString("BrowsePanel.Filters.Type.Category.Any")));
		for (de.lanteno.content.MediaType category : createdForFilters) {
			defaultCategories.add(new FilterCategory(category));
		}
		
		return defaultCategories;	
	}
}
