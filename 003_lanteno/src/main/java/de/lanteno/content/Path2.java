/*
 * Models a slash-separated path as a list of name segments plus an absolute flag, built from
 * strings by a normalising constructor or from segment lists by a raw one. The string constructor
 * drops empty and redundant "." segments and folds "name/.." pairs. resolve, concat, subpath and
 * getParent use the raw constructor, so their results are not normalised again. toString renders
 * and caches the text form, and equality, ordering and hashing all compare that text.
 */
package de.lanteno.content;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.base.EmptyChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Path2 implements Comparable, Iterable<String> {

    /**
     * Absolute path with no segments; it renders as "/" and has a name count of zero.
     */
    public final static Path2 ROOT = Path2.of("/");


    public static final String SEPARATOR = "/";
    public static final String CURRENT_DIR = ".";
    public static final String PARENT_DIR = "..";

    /**
     * Each element is one path name; a relative path is never left empty but holds a single "."
     * instead.
     */
    private List<String> segments =new LinkedList<>();
    private Joiner joiner = Joiner.on(SEPARATOR);
    /**
     * Lazily built result of toString, reused by equals, hashCode and compareTo.
     */
    private String cachedString;
    private boolean absolute ;

    /**
     * regular constructor
     */
    private Path2(LinkedList<String> segments, boolean absolute) {

        // The list is kept as given, not copied; every caller in this class passes a freshly built
        // list.
        this.segments = segments;
        this.absolute = absolute;

        // An empty relative path becomes ".", so the parent of "a" is "." rather than an empty
        // path.
        if (segments.isEmpty() && ! absolute)
        {
            segments.add(CURRENT_DIR);
        }

    }

    /**
     * create a normalized path from scratch
     */
    private Path2(String ... paths) {

        // Each part must be non-empty after separator normalisation; only the first part decides
        // whether the path is absolute, so of("a", "/b") is the relative a/b.
        EmptyChecks.requireNonEmpty(paths);

        for (int pidx = 0 ; pidx < paths.length; pidx++)
        {
            String path = paths[pidx];

            path = normalizeSeparators(path);

            EmptyChecks.requireNonEmptyWithMessage(path, "empty or null path part not allowed");

            if (pidx==0 && path.startsWith(SEPARATOR))
            {
                absolute = true;
            }

            // Splitting "/a//b/" gives "", "a", "", "b"; the empty pieces are skipped below, so
            // repeated and trailing separators vanish.
            String[] parts = path.split(SEPARATOR);

            for (String part : parts) {

                Preconditions.checkNotNull(path, "null path segment not allowed");

                // drop empty parts
                if (part.length() > 0) {
                    this.segments.add(part);
                }
            }
        }

        // normalize
        String pred = null;
        // pred is the last segment kept so far, or null when nothing precedes the current
        // position.
        for (ListIterator<String> itr = this.segments.listIterator(); itr.hasNext();)
        {

            String element = itr.next();

            // drop '.' segments, except a leading one of a relative path
            if ((absolute || pred != null) && CURRENT_DIR.equals(element))
            {
                itr.remove();
                continue ;
            }



            // A ".." only cancels a real name: it is kept when it comes first, or follows another
            // ".." or a leading ".". Example: a/b/../c gives a/c, while a/../../b gives ../b.
            if (PARENT_DIR.equals(element) && ! PARENT_DIR.equals(pred) && pred != null && ! CURRENT_DIR.equals(pred))
            {
                // drop the '..' and the segment before it
                itr.remove();

                // After the ".." is removed, the cursor sits after the previous name, so
                // previous() steps back onto it and the second remove() deletes it.
                itr.previous();

                itr.remove();

                // The new predecessor is whatever now sits before the cursor; with nothing left, a
                // following ".." is kept as a leading one.
                if (itr.hasPrevious())
                {
                    pred = this.segments.get(itr.previousIndex());
                }
                else
                {
                    pred = null;
                }

                continue;
            }

            pred = element;
        }

        if (absolute)
        {
            // Leading ".." segments of an absolute path are dropped, since the root has no
            // parent: "/.." gives "/".
            while (! segments.isEmpty() && PARENT_DIR.equals(segments.get(0)))
            {
                segments.remove(0);
            }
        }


        // Folding everything away, as in a/.., leaves "." for a relative path and the bare root
        // for an absolute one.
        if (segments.isEmpty() && ! absolute)
        {
            segments.add(CURRENT_DIR);
        }

    }


    public Path2 resolve(String ... paths)
    {
        // The other parts are normalised on their own, but the joined result is not, so resolving
        // "../c" against a/b keeps a/b/../c.
        return concat(this, Path2.of(paths));
    }

    public Path2 resolve(Path2 other)
    {
        return concat(this, other);
    }

    /**
     * Indexes follow List.subList; the result is always marked absolute, whatever this path is.
     */
    public Path2 subpath(int beginIndex, int endIndex) {

        List<String> sl = segments.subList(beginIndex, endIndex);
        return new Path2(new LinkedList<String>(sl), true);
    }

    public int getNameCount()
    {
        return segments.size();
    }

    public static Path2 of(String ... paths)
    {
        return new Path2(paths);
    }

    public static Path2 resolve(Path2 path2, String ... paths)
    {
        return concat(path2, of(paths));
    }

    /**
     * Segments are copied into a new list and the absolute flag comes from path1 only, so an
     * absolute path2 loses its leading slash.
     */
    public static Path2 concat(Path2 path1, Path2 path2)
    {
        List<String> many = new LinkedList<>();
        Iterables.addAll(many, path1);
        Iterables.addAll(many, path2);
        return new Path2(new LinkedList<>(many), path1.isAbsolute());
    }





    public boolean isAbsolute()
    {
        return this.absolute;
    }

    public String getFileName() {
        if (this.segments.isEmpty()) {
            return "";
        }

        return this.segments.get(segments.size()-1);
    }

    /**
     * Returns null for the root and for "."; the parent of "/a" is the root and the parent of "a"
     * is ".".
     */
    public Path2 getParent()
    {
        if (this.segments.isEmpty())
        {
            return null;
        }

        if (segments.size() == 1 && CURRENT_DIR.equals(segments.get(0)))
        {
            return null;
        }

        return new Path2(new LinkedList<>(this.segments.subList(0, this.segments.size() - 1)), this.absolute);
    }

    /**
     * True only for a strictly shorter absolute prefix of an absolute path, compared segment by
     * segment: /a is an ancestor of /a/b but not of /ab or of /a itself.
     */
    public boolean isAncestorOf(Path2 subPath2) {

        if (subPath2 == null)
        {
            return false;
        }

        if (getNameCount() >= subPath2.getNameCount())
        {
            return false;
        }

        if (! isAbsolute() || ! subPath2.isAbsolute())
        {
            // TODO only absolute atm
            return false;
        }

        // The root has zero segments, so having passed the length check it is an ancestor of every
        // non-root absolute path.
        if (ROOT.equals(this))
        {
            return true;
        }


        for (int i = 0; i < getNameCount(); i++) {

            String systemSeg = this.segments.get(i);
            String zipSeg = subPath2.segments.get(i);

            if (!systemSeg.equals(zipSeg)) {
                return false;
            }

        }

        return true;
    }


    @Override
    public Iterator<String> iterator() {
        // Iterates over a copy, so callers cannot change the segments through the iterator.
        return new ArrayList<String>(this.segments).iterator();
    }


    @Override
    public String toString() {

        // Example: absolute [a, b] renders as /a/b, relative [., a] as ./a.
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder();

            if (absolute) {
                sb.append("/");
            }

            joiner.appendTo(sb, this.segments);

            cachedString = sb.toString();
        }

        return cachedString;
    }

    public int comparePaths(Path2 obj) {
        // Paths are ordered and compared by their text, so ./a and a are not equal even though
        // they name the same place.
        return this.toString().compareTo(obj.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Path2)
        {
            return 0 == comparePaths((Path2)o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }


    private static String normalizeSeparators(String path)
    {
        // Null and empty input pass through unchanged, so the caller's non-empty check reports
        // them.
        if (Strings.isNullOrEmpty(path))
        {
            return path;
        }


        // Backslashes become slashes only where the platform separator is a backslash; elsewhere
        // they stay part of a name.
        if (File.separatorChar == '\\')
        {
            return path.replace('\\', '/');
        }

        return path;
    }


    @Override
    public int compareTo(Object o) {
        // A non-Path2 argument fails with ClassCastException.
        return comparePaths((Path2)o);
    }
}
