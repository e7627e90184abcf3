package de.lanteno.content;

import de.lanteno.volume.cache.MetaDataProvider;

import java.net.URI;

/**
 * A named file tree, such as a mounted disk, with its root folder and the providers that read
 * metadata for its files.
 */
public interface Volume {

    Folder getRoot();

    /** The node that the given URI names on this volume. */
    FsNode resolve(URI uri);

    DirectoryWatcher newChangeTracker();

    void addMetaDataProvider(MetaDataProvider mdp);

    void removeMetaDataProvider(MetaDataProvider mdp);

    String getName();

    void setName(String name);

    boolean isReadOnly();
}
