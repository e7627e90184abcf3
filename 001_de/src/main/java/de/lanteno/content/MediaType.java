/*
 * Top-level media categories. toString lowercases with Locale.US, so VIDEO prints as video under
 * any default locale. getMimeTypes reads ContentType2.BY_MEDIA_TYPE for the constant.
 */
package de.lanteno.content;

import java.util.List;
import java.util.Locale;

public enum MediaType {
    TEXT, IMAGE, VIDEO, AUDIO, APPLICATION;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }

    public List<ContentType2> getMimeTypes() {
        return ContentType2.BY_MEDIA_TYPE.get(this);
    }
}
