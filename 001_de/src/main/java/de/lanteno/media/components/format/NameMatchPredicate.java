/*
 * Guava predicate accepting a folder whose entire name matches a regular expression, as
 * String.matches requires; ShotInfoHandler uses it to filter subfolders one path level at a time.
 */
package de.lanteno.media.components.format;

import com.google.common.base.Predicate;

import de.lanteno.content.Folder;

import javax.annotation.Nullable;

public class NameMatchPredicate implements Predicate<Folder> {

    private final String pattern;

    public NameMatchPredicate(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean apply(@Nullable Folder input) {
        // A null folder is rejected.
        return input != null && input.getName().matches(pattern);
    }
    
}
