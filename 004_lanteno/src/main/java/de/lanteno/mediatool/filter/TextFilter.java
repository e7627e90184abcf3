/*
 * Full-text filter that gathers an item's name, descriptive fields, tag names, field values and
 * custom values, joins the non-empty ones and passes the result to a TextMatcher built once from
 * the filter text. Equality and hash code depend on the text alone.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.media.components.index.MetadataType;

import java.util.HashSet;
import java.util.stream.Collectors;

public class TextFilter extends AbstractMediaFilter {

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

    public boolean accepts(MediaItem item) {

        // A set drops duplicate values, so text appearing in several fields is joined once;
        // HashSet order is not fixed, so the joined order can vary.
        HashSet<String> searchFields = Sets.newHashSet();
        searchFields.add(item.getName());
        searchFields.add(item.getTitle());
        searchFields.add(item.getAuthor());
        searchFields.add(item.getCreator());
        searchFields.add(item.getComment());
        searchFields.add(item.getCopyright());
        searchFields.add(item.getDescription());
        searchFields.add(item.getKeywords());
        searchFields.add(item.getLocation());
        item.getTags().forEach(t -> searchFields.add(t.getName()));
        searchFields.addAll(item.getFieldValues());
        searchFields.addAll(item.getCustomValues());

        // Null and empty entries are dropped before joining, e.g. "clip.mp4; Holiday" from a name
        // and a title.
        String searchText = searchFields.stream()
                .filter(s -> !Strings.isNullOrEmpty(s))
                .collect(Collectors.joining("; "));

        return matcher.matches(searchText);
    }

    @Override
    public boolean equals(Object o) {
        // Two filters with the same text are equal, consistent with hashCode.
        return o instanceof TextFilter && text.equals(((TextFilter) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
