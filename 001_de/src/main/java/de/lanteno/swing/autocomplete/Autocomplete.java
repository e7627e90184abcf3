/*
 * attach wires a SuggestionPopup to a field, and the field's listeners keep it reachable.
 * suggestionsOf builds a provider from a copied string list.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Autocomplete {
  static Logger log = LoggerFactory.getLogger(Autocomplete.class.getName());

  public static void attach(final JTextField field, final SuggestionProvider suggester) {
    new SuggestionPopup(field, suggester);
  }

  public static SuggestionProvider suggestionsOf(final Iterable<String> elements) {
    return new SuggestionList(elements);
  }
}
