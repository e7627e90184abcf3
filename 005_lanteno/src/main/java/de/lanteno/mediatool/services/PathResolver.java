/*
 * Parses navigator paths laid out as /sectionName/providerId/subPath back into the objects they
 * name, looking providers up in the ProviderRegistry. resolvePath yields a section, a provider or
 * a location inside one. resolveFolderEntry and findItem then search the registry by key and
 * expect at most one folder or item entry, while the other methods pull single parts out of a
 * path.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.media.components.mediamanager.Criterion;
import de.lanteno.media.components.mediamanager.EntryKeys;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.IndexEntry;
import de.lanteno.media.components.mediamanager.ItemIndexEntry;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderLocation;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.SearchCriteria;
import de.lanteno.media.components.mediamanager.SearchQuery;
import de.lanteno.media.components.mediamanager.SearchResults;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.navigator.NavigatorSection;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.resources.FilePath;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class PathResolver {

    private final ProviderRegistry library;

    @Inject
    public PathResolver(ProviderRegistry library) {
        this.library = library;
    }

    /**
     * Note: may return null if the location is not valid.
     */
    public Object resolvePath(@Nonnull String path) {

        // Anything not starting with a slash is rejected. For "/" the section name is empty and
        // valueOf fails, so that path returns null as well.
        if (!path.startsWith("/")) {
            return null;
        }

        String[] root = path.substring(1).split("/", 2);
        String sectionName = root[0];
        NavigatorSection section;

        try {
            section = NavigatorSection.valueOf(sectionName);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

        if (root.length == 1) {
            return section;
        }

        String[] componentIdParts = root[1].split("/", 2);
        MediaProvider provider = library.findProvider(componentIdParts[0]);

        if (provider == null) {
            return null;
        }
        if (componentIdParts.length == 1) {
            return provider;
        }
        // A trailing slash, as in /S/p1/, leaves an empty remainder and maps to the provider's
        // root. /S/p1/a/b maps to a location built by joining / with a/b.
        if (Strings.isNullOrEmpty(componentIdParts[1])) {
            return new ProviderLocation(provider, FilePath.of("/"));
        }
        return new ProviderLocation(provider, FilePath.join("/", componentIdParts[1]));
    }

    /**
     * Should only be used for parts of a path which is known to be not ambigious. This method
     * plainly ignores everything after the first two ids of the path.
     */
    public MediaProvider findContainer(@Nonnull String path) {
        // The section part is not checked here, and when extractId yields null, that null is what
        // findProvider receives.
        String id = extractId(path);
        return library.findProvider(id);
    }

    public NavigatorSection parseRoot(@Nonnull String path) {

        if (!path.startsWith("/")) {
            return null;
        }

        String[] root = path.substring(1).split("/", 2);
        NavigatorSection section;

        try {
            section = NavigatorSection.valueOf(root[0]);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

        return section;
    }

    public FilePath extractSubPath(@Nonnull String path) {
        if (!path.startsWith("/")) {
            return null;
        }

        // With a limit of 4, /S/p1/a/b splits into an empty string, S, p1 and a/b, so the fourth
        // part is the sub path. /S/p1 has only three parts and gives ROOT, while /S/p1/ keeps an
        // empty fourth part and gives FilePath.of("/").
        String[] componentIdParts = path.split("/", 4);

        if (componentIdParts.length < 4) {
            return FilePath.ROOT;
        }
        return FilePath.of("/" + componentIdParts[3]);
    }

    public String extractId(@Nonnull String path) {
        if (!path.startsWith("/")) {
            return null;
        }

        String[] componentIdParts = path.split("/", 4);

        // The provider id is the third part after splitting. /S alone has only two parts, so null
        // is returned.
        return componentIdParts.length > 2 ? componentIdParts[2] : null;
    }

    public ViewNode resolveFolderEntry(@Nonnull String path) {
        Object o = resolvePath(path);

        // Unresolvable paths give null. A bare section falls through to the else branch below and
        // also gives null, while a bare provider is searched at its root.
        if (o == null) {
            return null;
        }
        ProviderLocation location = null;
        if (o instanceof ProviderLocation) {
            location = (ProviderLocation) o;
        }
        else if (o instanceof MediaProvider) {
            location = new ProviderLocation((MediaProvider) o, FilePath.ROOT);
        }
        else {
            return null;
        }

        // Searches for the single entry keyed by provider and path. No hit gives null, several
        // hits throw IllegalStateException, and a hit that is not a FolderIndexingState fails
        // checkState with an IllegalStateException too.
        SearchResults results = library.search(SearchQuery.of(new Criterion[]{SearchCriteria.byKey(EntryKeys.of(location.getProvider(), location.getPath()))}));

        if (results.size() == 0) {
            return null;
        }
        if (results.size() > 1) {
            throw new IllegalStateException("Found more than one hit for " + location);
        }
        IndexEntry next = results.iterator().next();
        Preconditions.checkState(next instanceof FolderIndexingState, "Non-folder index entry " + next + " found for " + location);

        return ViewNode.create(location.getProvider(), (FolderIndexingState) next);
    }

    public BrowseItem findItem(MediaProvider provider, String path) {
        // Unlike resolveFolderEntry, the path here is a plain file path inside the given provider,
        // not a navigator path, and the single hit must be an ItemIndexEntry.
        SearchResults results = library.search(SearchQuery.of(new Criterion[]{SearchCriteria.byKey(EntryKeys.of(provider, FilePath.of(path)))}));

        if (results.size() == 0) {
            return null;
        }
        if (results.size() > 1) {
            throw new IllegalStateException("Found more than one hit for " + path);
        }
        IndexEntry next = results.iterator().next();
        Preconditions.checkState(next instanceof ItemIndexEntry, "Non-item index entry " + next + " found for " + path);

        return new BrowseItem((ItemIndexEntry) next, provider);
    }
}
