/*
 * Mutable builder that collects indexing settings through chainable with-methods and turns them
 * into an IndexingParameters in build(). Defaults are a field set of FILE_DATA only, NORMAL
 * aggressiveness and all flags false. Provider and path start null and must be set before build.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.collect.Sets;

import de.lanteno.content.FsPath;

import java.util.Set;

public class IndexingParametersBuilder {
    private MediaProvider volumeProvider;
    private FsPath path;
    private Object context;
    /**
     * A fresh HashSet per builder, so adding to it through getFieldSets affects only this builder
     * and what it builds next.
     */
    private Set<FieldSet> fieldSets = Sets.newHashSet( FieldSet.FILE_DATA );
    private Aggressiveness aggressiveness = Aggressiveness.NORMAL;
    private boolean recursive;
    private boolean includeItems;
    private boolean readPermissions;

    /**
     * Package-private; obtain instances through IndexingParameters.builder().
     */
    IndexingParametersBuilder() {
    }

    /**
     * Can be called repeatedly, and each call makes a new object whose field-set copy is
     * independent of this builder. A null provider, path, field sets or aggressiveness fails here
     * with NullPointerException from the IndexingParameters constructor.
     */
    public IndexingParameters build() {
        return new IndexingParameters(
            volumeProvider,
            path,
            context,
            fieldSets,
            aggressiveness,
            recursive,
            includeItems,
            readPermissions
        );
    }

    public MediaProvider getVolumeProvider() {
        return volumeProvider;
    }

    public IndexingParametersBuilder withVolumeProvider( MediaProvider volumeProvider ) {
        this.volumeProvider = volumeProvider;
        return this;
    }

    public FsPath getPath() {
        return path;
    }

    public IndexingParametersBuilder withPath( FsPath path ) {
        this.path = path;
        return this;
    }

    public Object getContext() {
        return context;
    }

    public IndexingParametersBuilder withContext( Object context ) {
        this.context = context;
        return this;
    }

    public Set<FieldSet> getFieldSets() {
        return fieldSets;
    }

    public IndexingParametersBuilder withFieldSets( Set<FieldSet> fieldSets ) {
        // Stores the reference as given; build copies it, so changes made after build do not reach
        // earlier results.
        this.fieldSets = fieldSets;
        return this;
    }

    public Aggressiveness getAggressiveness() {
        return aggressiveness;
    }

    public IndexingParametersBuilder withAggressiveness( Aggressiveness aggressiveness ) {
        this.aggressiveness = aggressiveness;
        return this;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public IndexingParametersBuilder withRecursive( boolean recursive ) {
        this.recursive = recursive;
        return this;
    }

    public boolean isIncludeItems() {
        return includeItems;
    }

    public IndexingParametersBuilder withIncludeItems( boolean includeItems ) {
        this.includeItems = includeItems;
        return this;
    }

    public boolean isReadPermissions() {
        return readPermissions;
    }

    public IndexingParametersBuilder withReadPermissions( boolean readPermissions ) {
        this.readPermissions = readPermissions;
        return this;
    }
}
