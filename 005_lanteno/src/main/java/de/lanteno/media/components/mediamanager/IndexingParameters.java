/*
 * Immutable value object describing one indexing request: which provider and path, which field
 * sets, how aggressively, and whether to recurse, include items and read permissions. Instances
 * come from IndexingParametersBuilder through builder(). The constructor rejects missing required
 * values, and equality is defined over a subset of the fields.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class IndexingParameters {
    private final MediaProvider volumeProvider;
    private final FsPath path;
    private final Object context;
    private final Set<FieldSet> fieldSets;
    private final Aggressiveness aggressiveness;
    private final boolean recursive;
    private final boolean includeItems;
    private final boolean readPermissions;

    IndexingParameters(
        MediaProvider volumeProvider,
        FsPath path,
        Object context,
        Set<FieldSet> fieldSets,
        Aggressiveness aggressiveness,
        boolean recursive,
        boolean includeItems,
        boolean readPermissions) {
        // Provider, path, field sets and aggressiveness are required and throw
        // NullPointerException with these messages; context may be null, and the booleans have no
        // invalid value.
        Preconditions.checkNotNull( volumeProvider, "Volume provider required" );
        Preconditions.checkNotNull( path, "Path required" );
        Preconditions.checkNotNull( fieldSets, "Field sets required" );
        Preconditions.checkNotNull( aggressiveness, "Aggressiveness required" );
        this.volumeProvider = volumeProvider;
        this.path = path;
        this.context = context;
        // Copied so later changes to the caller's set, such as the builder's default set, do not
        // leak into this object.
        this.fieldSets = new HashSet<FieldSet>( fieldSets );
        this.aggressiveness = aggressiveness;
        this.recursive = recursive;
        this.includeItems = includeItems;
        this.readPermissions = readPermissions;
    }

    public MediaProvider getVolumeProvider() {
        return volumeProvider;
    }

    public FsPath getPath() {
        return path;
    }

    /**
     * Returns the internal copy itself, so a caller that modifies it changes this object's field
     * sets and its hash code.
     */
    public Set<FieldSet> getFieldSets() {
        return fieldSets;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isIncludeItems() {
        return includeItems;
    }

    public Object getContext() {
        return context;
    }

    public Aggressiveness getAggressiveness() {
        return aggressiveness;
    }

    public boolean isReadPermissions() {
        return readPermissions;
    }

    @Override
    public boolean equals( Object that ) {
        if ( this == that ) {
            return true;
        }
        if ( that == null || getClass() != that.getClass() ) {
            return false;
        }
        IndexingParameters myThat = (IndexingParameters) that;
        // Only recursive, includeItems, provider, path and field sets take part, so two requests
        // that differ only in context, aggressiveness or readPermissions are equal.
        return recursive == myThat.recursive &&
            includeItems == myThat.includeItems &&
            Objects.equals( volumeProvider, myThat.volumeProvider ) &&
            Objects.equals( path, myThat.path ) &&
            Objects.equals( fieldSets, myThat.fieldSets );
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hash codes.
        return Objects.hash( volumeProvider, path, fieldSets, recursive, includeItems );
    }

    @Override
    public String toString() {
        return "IndexingParameters{" +
            "volumeProvider=" + volumeProvider +
            ", path=" + path +
            ", fieldSets=" + fieldSets +
            ", recursive=" + recursive +
            ", includeItems=" + includeItems +
            ", readPermissions=" + readPermissions +
            '}';
    }

    /**
     * Same result as equals, for a typed argument.
     */
    public boolean sameAs( IndexingParameters equivalent ) {
        return equals( equivalent );
    }

    public static IndexingParametersBuilder builder() {
        return new IndexingParametersBuilder();
    }
}
