/*
 * Free-text filter that gathers an item's file name, descriptive fields, tag values and marker
 * titles and descriptions into one string, then hands it to a TextMatcher built from the search
 * text.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.stream.Collectors;

import de.lanteno.media.components.index.MetadataType;

public class TextFilter extends AbstractFilter {

	private final String text;
	private final TextMatcher matcher;

	TextFilter(String text) {
		super(MetadataType.FILE_DATA);
		this.text = text;
		this.matcher = new TextMatcher(text);
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean matches(ViewItem item) {
		// A set drops duplicate field values, so the joined text has no repeats, but its order is
		// unspecified.
		HashSet<String> fields = Sets.newHashSet();

		fields.add(item.getFileName());

		// Descriptive metadata
		fields.add(item.getTitle());
		fields.add(item.getDescription());
		fields.add(item.getReel());
		fields.add(item.getScene());
		fields.add(item.getShot());
		fields.add(item.getTake());

		fields.add(item.getAngle());
		fields.add(item.getCamera());

		// Tags
		item.getTags().forEach(tag -> fields.add(tag.getValue()));

		// Markers
		fields.addAll(item.getMarkerTitles());
		fields.addAll(item.getMarkerDescriptions());

		// Null and empty fields are dropped before joining with "; "; e.g. name "a.mov" and title
		// "Beach" give "a.mov; Beach" or "Beach; a.mov".
		String s = fields.stream().filter(f -> !Strings.isNullOrEmpty(f)).collect(Collectors.joining("; "));
		return matcher.matches(s);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality by text alone lets MediaFilter.addPredicate reject a second filter for the same
		// search.
		return obj instanceof TextFilter && text.equals(((TextFilter) obj).text);
	}
	
	@Override
	public int hashCode() {
		return text.hashCode();
	}
	
	@Override
	public String toString() {
		return getText();
	}
}
