/*
 * Accepts nodes whose full path string, as FsPath.toString builds it, matches a regular expression
 * compiled once.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

import java.util.regex.Pattern;

class MatchingPathPredicate implements Predicate<FsNode> {

    final String regex;
    private Pattern pattern;

    MatchingPathPredicate(String regex) {
        this.regex = regex;
        this.pattern = Pattern.compile(this.regex);
    }

    @Override
    public boolean apply(FsNode file) {
        return matches(file);
    }

    public boolean matches(FsNode file) {
        // The entire path must match, so "/docs/.*" accepts "/docs/a.txt" but "docs" does not.
        return pattern.matcher(file.getPath().toString()).matches();
    }
}
