/*
 * Pairs a display label with a predicate over view items. Built from a media type, an option takes
 * the type as its label and matches items of exactly that type. Built from a label and a
 * predicate, it leaves matching to that predicate.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.MediaType;
import de.lanteno.mediatool.filter.ViewItem;

public class FilterOption {

	private String label;

	private final Predicate<ViewItem> predicate;

	public FilterOption(MediaType kind) {
		this.kind = kind;
		label = kind.toString();
		predicate = new FilterOptionPredicate(this);
	}

	public FilterOption(String label, Predicate<ViewItem> predicate) {
		this.label = label;
		this.predicate = predicate;
	}

	/**
	 * Set only by the media-type constructor; it stays null for options built from a label and a
	 * predicate.
	 */
	MediaType kind;
	
	@Override
	public String toString() {
		return label;
	}

	public boolean matches(ViewItem data) {
		return predicate.apply(data);
	}

	/**
	 * Equality and hashCode depend on the label alone, so two options with the same label but
	 * different predicates compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FilterOption)) {
			return false;
		} else {
			return ((FilterOption) other).label.equals(label);
		}
	}

	@Override
	public int hashCode() {
		return label.hashCode();
	}
}
