/*
 * Suggests strings from a copy of the source taken at construction, so later changes to the source
 * are not seen. Empty field text, or an explicit request through anyInput, yields every item.
 * Otherwise the result holds the items that NamePredicates.matching accepts for the text.
 */
package de.lanteno.swing.autocomplete;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.NamePredicates;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

class SuggestionList
implements SuggestionProvider {
  final Iterable source;
  private List<String> items;

  SuggestionList(Iterable source) {
    this.source = source;
    items = Lists.newArrayList(source);
  }

  @Override
  public List<String> suggest(JTextField field, boolean anyInput) {
    // Null and empty text both count as no input.
    if (Strings.isNullOrEmpty(field.getText())) {
      return items;
    }

    final List activeItems = new ArrayList();
    final Iterable filtered =
        anyInput ?
            items :
            Iterables.filter(items, Predicates.and(
                NamePredicates.matching(field.getText()),
                Predicates.not(Predicates.equalTo(field.getText()))));

    Iterables.addAll(activeItems, filtered);
    return activeItems;
  }
}
