/*
 * Clip rating; toString gives the lowercase name, e.g. reject.
 */
package de.lanteno.apple.clip;

import java.util.Locale;

public enum Rating {
    REJECT,
    FAVORITE;

    @Override
    public String toString() {
        return this.name().toLowerCase(Locale.ENGLISH);
    }
}
