package de.lanteno.media.components.index;

import java.util.Locale;

/**
 * Form of ids and names kept in the index's lower-case fields (idLowerCase, nameLowerCase), so
 * they can be looked up without regard to case (Queries.byNameIgnoreCase too). Lowercases with
 * Locale.ENGLISH; null stays null.
 */
final class IdEncoder {

    private IdEncoder() {
    }

    static String encode(String value) {
        return value != null ? value.toLowerCase(Locale.ENGLISH) : null;
    }
}
