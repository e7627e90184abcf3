/*
 * Holds the settings for one indexing run: the provider, the path, an optional context, the set of
 * metadata kinds to index, the indexing mode and three flags. Instances come only from the nested
 * Builder, whose build passes its fields to the private constructor; that constructor rejects a
 * null provider, path, field set or mode and copies the field set. Equality and hashing use only
 * the provider, path, field set and the recursive and includeItems flags.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import de.lanteno.content.Path2;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Parameters needed to run the indexing operation.
 * <p>
 * This is a <a href="https://en.wikipedia.org/wiki/Value_object">value object.</a>
 *
 */
public class IndexingParameters
{

    private final MediaProvider volumeProvider;

    private final Path2 path;

    private final Object context;

    private final Set<VolumeService.MetadataKind> fieldSets;

    private final IndexingMode aggressiveness;

    private final boolean recursive;

    private final boolean includeItems;

    private final boolean readPermissions;

    private IndexingParameters(
        MediaProvider volumeProvider,
        Path2 path,
        Object context,
        Set<VolumeService.MetadataKind> fieldSets,
        IndexingMode aggressiveness,
        boolean recursive,
        boolean includeItems,
        boolean readPermissions)
    {
        // Any of these four being null throws NullPointerException out of build(); context alone
        // may stay null.
        Preconditions.checkNotNull(volumeProvider, "Volume provider required");
        Preconditions.checkNotNull(path, "Path required");
        Preconditions.checkNotNull(fieldSets, "Field sets required");
        Preconditions.checkNotNull(aggressiveness, "Aggressiveness required");

        this.volumeProvider = volumeProvider;
        this.path = path;
        this.context = context;
        // Copying here means a set the caller keeps changing after build() does not alter these
        // parameters.
        this.fieldSets = new HashSet<>(fieldSets);
        this.aggressiveness = aggressiveness;
        this.recursive = recursive;
        this.includeItems = includeItems;
        this.readPermissions = readPermissions;
    }

    public MediaProvider getVolumeProvider()
    {
        return volumeProvider;
    }


    public Path2 getPath()
    {
        return path;
    }


    /**
     * Returns the internal set itself, not a read-only view; changing it changes this object's
     * state and its hash code.
     */
    public Set<VolumeService.MetadataKind> getFieldSets()
    {
        return fieldSets;
    }


    public boolean isRecursive()
    {
        return recursive;
    }


    public boolean isIncludeItems()
    {
        return includeItems;
    }


    public Object getContext()
    {
        return context;
    }


    public IndexingMode getAggressiveness()
    {
        return aggressiveness;
    }


    public boolean isReadPermissions()
    {
        return readPermissions;
    }


    /**
     * context, aggressiveness and readPermissions are not compared, so two parameter sets
     * differing only in those are equal.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object == null || getClass() != object.getClass())
        {
            return false;
        }

        IndexingParameters that = (IndexingParameters) object;
        return
            recursive == that.recursive &&
                includeItems == that.includeItems &&
                Objects.equals(volumeProvider, that.volumeProvider) &&
                Objects.equals(path, that.path) &&
                Objects.equals(fieldSets, that.fieldSets);
    }


    /**
     * Hashes the same five fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(
            volumeProvider,
            path,
            fieldSets,
            recursive,
            includeItems);
    }


    /**
     * Prints readPermissions but omits context and aggressiveness.
     */
    @Override
    public String toString()
    {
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
     * An alias of equals with the parameter typed; a null other gives false.
     */
    public boolean sameAs(IndexingParameters other)
    {
        return equals(other);
    }


    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {

        private MediaProvider volumeProvider;

        private Path2 path;

        private Object context;

        /**
         * The default is a mutable set holding FILE_DATA; getFieldSets hands out this same set, so
         * adding to it changes what build() uses.
         */
        private Set<VolumeService.MetadataKind> fieldSets =
            Sets.newHashSet(VolumeService.MetadataKind.FILE_DATA);

        /**
         * NORMAL unless set; setting null here makes build() throw NullPointerException.
         */
        private IndexingMode aggressiveness =
            IndexingMode.NORMAL;

        /**
         * The three flags default to false; provider, path and context default to null, so build()
         * fails unless provider and path are set.
         */
        private boolean recursive;

        private boolean includeItems;

        private boolean readPermissions;

        private Builder()
        {
        }

        public IndexingParameters build()
        {
            return new IndexingParameters(
                volumeProvider,
                path,
                context,
                fieldSets,
                aggressiveness,
                recursive,
                includeItems,
                readPermissions);
        }

        public MediaProvider getVolumeProvider()
        {
            return volumeProvider;
        }


        public Builder volumeProvider(MediaProvider volumeProvider)
        {
            this.volumeProvider = volumeProvider;
            return this;
        }


        public Path2 getPath()
        {
            return path;
        }


        public Builder path(Path2 path)
        {
            this.path = path;
            return this;
        }


        public Object getContext()
        {
            return context;
        }


        public Builder context(Object context)
        {
            this.context = context;
            return this;
        }


        public Set<VolumeService.MetadataKind> getFieldSets()
        {
            return fieldSets;
        }


        public Builder fieldSets(Set<VolumeService.MetadataKind> fieldSets)
        {
            // Stores the caller's set by reference; it is copied only when build() runs, so
            // changes made before then still count.
            this.fieldSets = fieldSets;
            return this;
        }


        public IndexingMode getAggressiveness()
        {
            return aggressiveness;
        }


        public Builder aggressiveness(IndexingMode aggressiveness)
        {
            this.aggressiveness = aggressiveness;
            return this;
        }


        public boolean isRecursive()
        {
            return recursive;
        }


        public Builder recursive(boolean recursive)
        {
            this.recursive = recursive;
            return this;
        }


        public boolean isIncludeItems()
        {
            return includeItems;
        }


        public Builder includeItems(boolean includeItems)
        {
            this.includeItems = includeItems;
            return this;
        }


        public boolean isReadPermissions()
        {
            return readPermissions;
        }


        public Builder readPermissions(boolean readPermissions)
        {
            this.readPermissions = readPermissions;
            return this;
        }
    }
}
