/*
 * Compiles the regular expression once at construction, so an invalid pattern fails there with
 * PatternSyntaxException.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

import java.util.regex.Pattern;

class MatchingNamePredicate implements Predicate<FsNode> {

    final String regex;
    private Pattern pattern;

    MatchingNamePredicate(String regex) {
        this.regex = regex;
        this.pattern = Pattern.compile(this.regex);
    }

    @Override
    public boolean apply(FsNode file) {
        return matches(file);
    }

    public boolean matches(FsNode file) {
        // The whole name must match, so the pattern "txt" rejects "a.txt".
        return pattern.matcher(file.getName()).matches();
    }
}
