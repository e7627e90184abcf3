/*
 * Static constructors for sync, object and collection tasks, recent events and the three
 * provider-holder types. Each builds its object from the given MediaProvider, here named path, or
 * from an event type. createCollectionTask always passes false as the fourth CollectionTask
 * argument.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.FilePath;

import java.util.Collection;

class TaskFactory {

    static SyncTask createSyncTask(final MediaProvider path) {
        return new SyncTask(path);
    }

    static ObjectTask createObjectTask(MediaProvider path, Object resource, ObjectState state) {
        return new ObjectTask(path, resource, state);
    }

    static CollectionTask createCollectionTask(
        MediaProvider path, CollectionKind kind, Collection<FilePath> c) {

        return new CollectionTask(path, kind, c, false);
    }

    static RecentEvent createRecentEvent(RecentEventType type) {
        return new RecentEvent(type);
    }

    static ItemsProvider createItemsProvider(MediaProvider path) {
        return new ItemsProvider(path);
    }

    static SearchProvider createSearchProvider(MediaProvider path) {
        return new SearchProvider(path);
    }

    static TreeProvider createTreeProvider(MediaProvider path) {
        return new TreeProvider(path);
    }
}
