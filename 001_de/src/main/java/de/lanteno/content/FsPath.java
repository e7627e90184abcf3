/*
 * A path value made of string segments plus an absolute flag. Parsing through of() folds "." and
 * "name/.." segments. concat, resolve, subpath and getParent reuse existing segments without
 * folding again. Equality, hashing and ordering all compare the cached string form.
 */
package de.lanteno.content;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.base.Checks;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class FsPath implements Comparable, Iterable<String> {

    public static final FsPath ROOT = FsPath.of("/");
    public static final String SEPARATOR = "/";
    public static final String CURRENT_DIR = ".";
    public static final String PARENT_DIR = "..";

    /**
     * A relative path always holds at least "." here; only the absolute root has no segments.
     */
    private List<String> segments = new LinkedList<>();
    private Joiner joiner = Joiner.on(SEPARATOR);

    private String cached;
    private boolean absolute;

    /**
     * Keeps the list exactly as given, with no folding of "." or "..". Only an empty relative list
     * is turned into ".".
     */
    private FsPath(LinkedList<String> segments, boolean absolute) {
        this.segments = segments;
        this.absolute = absolute;
        if (segments.isEmpty() && !absolute) {
            segments.add(CURRENT_DIR);
        }
    }

    /**
     * Only the first part can make the path absolute, so of("a", "/b") gives "a/b". Empty runs
     * between separators are dropped, so "a//b/" gives "a/b".
     */
    private FsPath(String... elements) {
        Checks.checkNotEmpty(elements);
        for (int i = 0; i < elements.length; i++) {
            String element = normalizeSeparators(elements[i]);
            Checks.checkNotNullOrEmpty(element, "empty or null path part not allowed");
            if ((i == 0) && element.startsWith(SEPARATOR)) {
                absolute = true;
            }

            for (String segment : element.split(SEPARATOR)) {
                Preconditions.checkNotNull(element, "null path segment not allowed");
                if (segment.length() > 0) {
                    segments.add(segment);
                }
            }
        }

        {
            // lastSegment is the most recent kept segment, or null when nothing is kept before the
            // cursor.
            String lastSegment = null;
            ListIterator<String> lit = segments.listIterator();
            while (lit.hasNext()) {
                String segment = lit.next();

                // a leading "." of a relative path is kept, every other "." is dropped
                if ((absolute || lastSegment != null) && CURRENT_DIR.equals(segment)) {
                    lit.remove();
                    continue;
                }

                // A ".." cancels the kept segment before it unless that segment is another ".." or
                // a leading ".". So "a/b/../c" becomes "a/c", while "../.." and "./.." stay as
                // they are.
                if (PARENT_DIR.equals(segment) && !PARENT_DIR.equals(lastSegment)) {
                    boolean handled = false;
                    if (lastSegment != null && !CURRENT_DIR.equals(lastSegment)) {
                        lit.remove(); // remove the ".." folder
                        lit.previous(); // go back until last segment
                        lit.remove(); // remove the last segment

                        // if we're now at the beginning of the list, lastSegment must be set to null;
                        // else lastSegment is the new current element
                        lastSegment = lit.hasPrevious() ? segments.get(lit.previousIndex()) : null;
                        handled = true;
                    }
                    if (!handled) {
                        lastSegment = segment;
                    }
                } else {
                    lastSegment = segment;
                }
            }
        }

        // Leading ".." segments of an absolute path are dropped, since the root has no parent.
        // For example, "/a/../.." gives "/".
        while (absolute && !segments.isEmpty() && PARENT_DIR.equals(segments.get(0))) {
            segments.remove(0);
        }

        // A relative path that folds away entirely, such as "a/..", becomes ".".
        if (segments.isEmpty() && !absolute) {
            segments.add(CURRENT_DIR);
        }
    }

    /**
     * The result is absolute only when this path is, and the argument's leading "/" is ignored. No
     * folding happens, so "/a" resolved with "../b" gives "/a/../b".
     */
    public FsPath resolve(String... path) {
        return concat(this, FsPath.of(path));
    }

    public FsPath resolve(FsPath path) {
        return concat(this, path);
    }

    /**
     * Indices follow List.subList with an exclusive end, and the result is always absolute:
     * subpath(1, 3) of "a/b/c" gives "/b/c".
     */
    public FsPath subpath(int begin, int end) {
        List<String> subPath = segments.subList(begin, end);
        return new FsPath(new LinkedList<>(subPath), true);
    }

    public int size() {
        return segments.size();
    }

    public static FsPath of(String... elements) {
        return new FsPath(elements);
    }

    public static FsPath resolve(FsPath base, String... elements) {
        FsPath right = FsPath.of(elements);
        return FsPath.concat(base, right);
    }

    public static FsPath concat(FsPath left, FsPath right) {
        LinkedList<String> newSegments = new LinkedList<>();
        Iterables.addAll(newSegments, left);
        Iterables.addAll(newSegments, right);
        return new FsPath(newSegments, left.isAbsolute());
    }

    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * Only the absolute root has no segments, so "" is returned just for it.
     */
    public String getFileName() {
        if (segments.isEmpty()) {
            return "";
        } else {
            return segments.get(segments.size() - 1);
        }
    }

    /**
     * Returns null for the root and for "". Otherwise the last segment is dropped, and a
     * one-segment relative path such as "a" yields ".".
     */
    public FsPath getParent() {
        if (segments.isEmpty()) {
            return null;
        } else if (segments.size() == 1 && CURRENT_DIR.equals(segments.get(0))) {
            return null;
        } else {
            return new FsPath(new LinkedList<>(segments.subList(0, segments.size() - 1)), absolute);
        }
    }

    /**
     * True only when both paths are absolute and this one is a strict segment prefix of the other.
     * So "/a" is an ancestor of "/a/b", but not of itself or of "/ab/c".
     */
    public boolean isAncestorOf(FsPath root) {
        if (root == null) {
            return false;
        }

        if (size() >= root.size()) {
            return false;
        }

        if (isAbsolute() && root.isAbsolute()) {
            if (ROOT.equals(this)) {
                return true;
            }

            for (int i = 0; i < size(); i++) {
                if (!segments.get(i).equals(root.segments.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Iterates over a copy, so removing through the iterator leaves this path unchanged.
     */
    @Override
    public Iterator<String> iterator() {
        return new ArrayList<>(segments).iterator();
    }

    @Override
    public String toString() {
        // Built once and reused; no method here changes segments after construction.
        if (cached == null) {
            StringBuilder path = new StringBuilder();
            if (absolute) {
                path.append(SEPARATOR);
            }
            cached = joiner.appendTo(path, segments).toString();
        }
        return cached;
    }

    /**
     * Plain string comparison, so "/a-b" sorts before "/a/b" because '-' precedes '/'. "/a/../b"
     * and "/b" are not equal.
     */
    public int comparePath(FsPath other) {
        return this.toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FsPath)) {
            return false;
        }
        return this.comparePath((FsPath) other) == 0;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    private static String normalizeSeparators(String pathString) {
        if (Strings.isNullOrEmpty(pathString)) {
            return pathString;
        }

        // Backslashes become "/" only where the platform separator is a backslash; elsewhere "a\b"
        // stays one segment.
        pathString = File.separatorChar == '\\'
                ? pathString.replace('\\', '/')
                : pathString;

        return pathString;
    }

    @Override
    public int compareTo(Object o) {
        return comparePath((FsPath) o);
    }
}
