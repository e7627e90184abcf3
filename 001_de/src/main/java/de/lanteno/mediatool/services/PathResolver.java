/*
 * Parses navigation paths of the form built by PathBuilder and resolves them against the index.
 * parsePath classifies a path as a PanelType, a JobKind, a VolumeProvider or a ProviderPath.
 * resolveFolder turns the last two into a ViewNode by an exact location-key search, and findItem
 * does the same for a media item. The smaller parse methods split the string independently. Paths
 * not starting with a slash give null, and an unknown root segment makes PanelType.valueOf throw
 * IllegalArgumentException.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.DocumentMapper;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.Queries;
import de.lanteno.media.components.index.QueryBuilder;
import de.lanteno.media.components.index.SearchResults;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.JobKind;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.navigator.ViewNode;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class PathResolver {

    private final IndexControl index;

    @Inject
    public PathResolver(IndexControl index) {
        this.index = index;
    }

    // TODO extract this into some kind of path pojo
    public Object parsePath(@Nonnull String path) {
        // Relative paths are not navigation paths and give null.
        if (!path.startsWith("/")) {
            return null;
        }
        // The split limit of 2 keeps everything after the root segment intact for the next split.
        String[] rootIdAndRest = path.substring(1).split("/", 2);
        PanelType rootType = PanelType.valueOf(rootIdAndRest[0]);
        // A path with only a root segment, such as /R, resolves to the panel type itself.
        if (rootIdAndRest.length == 1) {
            return rootType;
        }
        String[] viewIdAndRest = rootIdAndRest[1].split("/", 2);
        try {
            // The second segment is tried as a JobKind first, so a job kind name wins over a
            // volume with the same name.
            return JobKind.valueOf(viewIdAndRest[0]);
        } catch (IllegalArgumentException x) {
            // NOP
        }
        VolumeProvider container = index.getVolumeByName(viewIdAndRest[0]);
        // An unknown volume name yields null rather than an exception.
        if (container == null ) {
            return null;
        } else if (viewIdAndRest.length == 1) {
            return container;
        } else if (Strings.isNullOrEmpty(viewIdAndRest[1])) {
            return new ProviderPath(container, FsPath.of("/"));
        } else {
            return new ProviderPath(container, FsPath.of("/", viewIdAndRest[1]));
        }
    }

    // TODO use path pojo
    public VolumeProvider resolveContainer(@Nonnull String path) {
        // The volume name is the third split element, so a path with no volume segment passes null
        // to getVolumeByName.
        String nodeId = parseNodeId(path);
        return index.getVolumeByName(nodeId);
    }

    // TODO use path pojo
    public PanelType parseRootType(@Nonnull String path) {
        if (!path.startsWith("/")) {
            return null;
        }
        // Shares parsePath's behaviour: an unknown root name throws IllegalArgumentException.
        return PanelType.valueOf(path.substring(1).split("/", 2)[0]);
    }

    // TODO use path pojo
    public FsPath parseSubPath(@Nonnull String path) {
        if (!path.startsWith("/")) {
            return null;
        }
        // With limit 4, /R/v/a/b splits into "", "R", "v" and "a/b". /R/v has only three elements
        // and maps to ROOT, while /R/v/ yields an empty fourth element and becomes "/".
        String[] pathElements = path.split("/", 4);
        if (pathElements.length < 4) {
            return FsPath.ROOT;
        }
        // TODO check if this really is a sub path
        return FsPath.of("/" + pathElements[3]);
    }

    // TODO use path pojo
    public String parseNodeId(@Nonnull String path) {
        if (!path.startsWith("/")) {
            return null;
        }
        String[] pathElements = path.split("/", 4);
        // For /R the split gives only "" and "R", so there is no node id and null is returned.
        return pathElements.length > 2 ? pathElements[2] : null;
    }

    public ViewNode resolveFolder(@Nonnull String path) {
        Object jobsKind = parsePath(path);
        if (jobsKind == null) {
            return null;
        }
        ProviderPath target;
        if (jobsKind instanceof ProviderPath) {
            target = (ProviderPath)jobsKind;
        } else if (jobsKind instanceof VolumeProvider) {
            // A bare volume is treated as its root folder.
            target = new ProviderPath((VolumeProvider)jobsKind, FsPath.ROOT);
        } else {
            // not a folder
            return null;
        }
        // The key is built from provider and path, so the search must match at most one entry.
        String key = DocumentMapper.keyOf(target.getProvider(), target.getPath());
        SearchResults hits = this.index.search(QueryBuilder.create(Queries.byLocationString(key)));
        // Nothing indexed yields null, while more than one hit is rejected with
        // IllegalStateException.
        if (hits.getNumHits() == 0) {
            return null;
        } else if (hits.getNumHits() > 1) {
            throw new IllegalStateException("Found more than one hit for " + target);
        }
        IndexEntry item = hits.iterator().next();
        // A non-folder entry at the location throws IllegalStateException instead of returning
        // null.
        Preconditions.checkState(item instanceof FolderIndexEntry, "Non-folder index entry " + item + " found for " + target);
        return ViewNode.create(target.getProvider(), (FolderIndexEntry)item);
    }

    public ViewItem findItem(VolumeProvider resource, String path) {
        // Unlike resolveFolder, path here is a path on the volume itself, not a navigation path.
        String key = DocumentMapper.keyOf(resource, FsPath.of(path));
        SearchResults hits = this.index.search(QueryBuilder.create(Queries.byLocationString(key)));
        if (hits.getNumHits() == 0) {
            return null;
        } else if (hits.getNumHits() > 1) {
            throw new IllegalStateException("Found more than one hit for " + path);
        }
        IndexEntry item = hits.iterator().next();
        // The entry must be a MediaItem, or IllegalStateException is thrown.
        Preconditions.checkState(item instanceof MediaItem, "Non-item index entry " + item + " found for " + path);
        return new ViewItem((MediaItem)item, resource);
    }
}
