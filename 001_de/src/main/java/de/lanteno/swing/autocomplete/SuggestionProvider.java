package de.lanteno.swing.autocomplete;

import java.util.List;

import javax.swing.JTextField;

/**
 * Supplies completion strings computed from the current state of a text field.
 */
public interface SuggestionProvider {

	/**
	 * Returns completion suggestions for the given text field.
	 * 
	 * @param field the text field to make suggestions for
	 * @param initial flag passed on by the caller
	 * @return list of suggestions
	 */
	List<String> suggest(JTextField field, boolean initial);

}
