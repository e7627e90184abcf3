/*
 * Matches browse items against free search text. It gathers the item's name, descriptive metadata,
 * tag keys, aliases, alternate names and any extra names into one set. Null or empty entries are
 * dropped, the rest are joined with "; ", and the result goes to a SearchMatcher built once from
 * the text. Equality and hash code depend only on the search text.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.media.components.mediamanager.DataCategory;

import java.util.HashSet;
import java.util.stream.Collectors;

public class SearchFilter extends Filter {
	private final String text;
	private final SearchMatcher matcher;

	SearchFilter(String text) {
		super(DataCategory.FILE_DATA);
		this.text = text;
		this.matcher = new SearchMatcher(text);
	}

	public String getText() {
		return this.text;
	}

	public boolean matches(BrowseItem browseItem) {
		// A set drops duplicate values. The join order follows HashSet iteration, so the matcher
		// cannot rely on the order of the fields.
		HashSet<String> searchTexts = Sets.newHashSet();
		searchTexts.add(browseItem.getName());
		searchTexts.add(browseItem.getTitle());
		searchTexts.add(browseItem.getDescription());
		searchTexts.add(browseItem.getCodec());
		searchTexts.add(browseItem.getCreator());
		searchTexts.add(browseItem.getComment());
		searchTexts.add(browseItem.getKeywords());
		searchTexts.add(browseItem.getCopyright());
		searchTexts.add(browseItem.getLocation());
		browseItem.getTags().forEach(tag -> searchTexts
				.add(tag.getKey()));
		searchTexts.addAll(browseItem.getAliases());
		searchTexts.addAll(browseItem.getAlternateNames());
		// Only the extra names are null-checked here; aliases and alternate names are added
		// directly.
		if (browseItem.getExtraNames() != null) {
			searchTexts.addAll(browseItem.getExtraNames());
		}

		// For example, name "clip.mov" and title "Beach", with every other field null or empty,
		// give "clip.mov; Beach" or "Beach; clip.mov".
		String matchingText = (String) searchTexts.stream().filter(text -> !Strings
				.isNullOrEmpty(text)).collect(Collectors.joining("; "));
		return this.matcher.matches(matchingText);
	}

	public boolean equals(Object obj) {
		return obj instanceof SearchFilter && this.text.equals(((SearchFilter) obj).text);
	}

	public int hashCode() {
		return this.text.hashCode();
	}

	public String toString() {
		return getText();
	}

	public boolean apply(Object input) {
		return matches((BrowseItem) input);
	}
}
