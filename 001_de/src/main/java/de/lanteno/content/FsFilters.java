/*
 * Static factory for FsNode predicates by kind, visibility, existence, extension, and a regular
 * expression on the name or the full path. Each call returns a new predicate instance.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

public class FsFilters {

    /**
     * Private so the class holds only static factories.
     */
    private FsFilters() {
    }

    public static Predicate<FsNode> files() {
        return new FilesPredicate();
    }

    public static Predicate<FsNode> directories() {
        return new DirectoriesPredicate();
    }

    public static Predicate<FsNode> hidden() {
        return new HiddenPredicate();
    }

    /**
     * Compares the argument with the node's file extension, ignoring case.
     */
    public static Predicate<FsNode> named(String extension) {
        return new NamedPredicate(extension);
    }

    public static Predicate<FsNode> existing() {
        return new ExistingPredicate();
    }

    public static Predicate<FsNode> matchingName(String pattern) {
        return new MatchingNamePredicate(pattern);
    }

    public static Predicate<FsNode> matchingPath(String pattern) {
        return new MatchingPathPredicate(pattern);
    }
}
