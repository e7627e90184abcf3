/*
 * Reacts to metadata cache clear events by finding, in a background task, which indexed media on
 * the panel's current volume were affected, then resetting the thumbnails of matching browse
 * items. Item clears query each cleared file on that volume; folder clears query the contents of
 * each cleared folder when the event carries its items. In the follow-up stage, results are
 * matched to browse items by location against path, and only a thumbnail clear nulls their images
 * and reloads the visible thumbnails. Errors anywhere in the chain are logged.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.content.FsNode;

import de.lanteno.media.components.events.FolderCacheClearedEvent;
import de.lanteno.media.components.events.MetadataServiceEvent;
import de.lanteno.media.components.index.Criterion;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.Queries;
import de.lanteno.media.components.index.QueryBuilder;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.EdtEventHandler;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class CacheClearHandler extends EdtEventHandler<MetadataServiceEvent> {

    final IndexControl source;
    final ThumbnailLoader refresher;
    final BrowsePanel panel;

    CacheClearHandler(BrowsePanel panel, IndexControl source,
        ThumbnailLoader refresher) {
        this.source = source;
        this.refresher = refresher;
        this.panel = panel;
    }

    @Override
    protected void handleEventOnEdt(MetadataServiceEvent e) {
        // The volume provider is read once up front and captured, so the background work compares
        // against the volume shown when the event arrived.
        VolumeProvider provider = panel.getVolumeProvider();
        AsyncTasks.runAsync(() -> {
                // Only thumbnail and technical metadata are relevant. A null result means there is
                // nothing to update.
                if (Collections.disjoint(Set.of(CacheType.THUMBNAILS,
                    CacheType.TECHNICAL_METADATA), e.getCachedMetadataTypes())) {
                    return null;
                }
                switch (e.getType()) {
                    case ITEM_CACHE_CLEARED: {
                        // Keeps file resources whose file system maps to the panel's volume,
                        // queries the provider by each file and merges all hits into one set.
                        return e.getResources().stream().filter(FsNode::isFile).filter(
                                r -> source.getVolume(r.getFileSystem()).equals(provider)).
                            map(FsNode::toFile).flatMap(i -> StreamSupport
                                .stream(provider.query(QueryBuilder
                                        .create(new Criterion[]{Queries
                                            .byItem(i)})).spliterator(),
                                    false)).collect(Collectors.toSet());
                    }
                    case FOLDER_CACHE_CLEARED: {
                        // Folder clears are handled only for events that include the folders'
                        // items. The recursive flag is passed as the recursive argument of
                        // inFolder. Any other folder event falls through to default and yields
                        // null.
                        if (e instanceof FolderCacheClearedEvent) {
                            FolderCacheClearedEvent fce = (FolderCacheClearedEvent) e;
                            if (fce.isIncludeItems()) {
                                boolean include = fce.isRecursive();
                                return e.getResources().stream().filter(FsNode::isDirectory).filter(
                                    r -> source.getVolume(r.getFileSystem()).equals(provider)).
                                    map(FsNode::toDirectory).flatMap(d -> {
                                        Criterion sc = Queries
                                            .inFolder(
                                                provider.getId(),
                                                d.getPath(),
                                                include);
                                        return StreamSupport
                                            .stream(provider.query(
                                                QueryBuilder.create(sc)).spliterator(),
                                                false);
                                    }).collect(Collectors.toSet());
                            }
                        }
                    }
                    default: {
                        return null;
                    }
                }
            }
        ).thenAccept(
            (changed) -> {
                // Nothing happens for null or empty results. A browse item is matched when any
                // result's location equals its path.
                if (changed != null && !changed.isEmpty()) {
                    // BrowseModel.getItems asserts the event dispatch thread, so this step must
                    // run there.
                    Set<ViewItem> browseItems = panel.getBrowseModel().getItems().stream().filter(
                        b -> changed.stream().anyMatch(c -> c.getLocation().equals(b.getPath())))
                        .collect(Collectors.toSet());
                    if (browseItems.isEmpty()) {
                        return;
                    }
                    // A clear of technical metadata alone finds the affected items but changes
                    // nothing here; only thumbnail clears null the images and reload the visible
                    // ones.
                    if (e.getCachedMetadataTypes().contains(CacheType.THUMBNAILS)) {
                        browseItems.forEach((b) -> b.setImage(null, true, null));
                        refresher.loadVisibleItems(panel, true);
                    }
                }
            }
        ).exceptionally((throwable) -> {
            // Catches failures from both the background query and the follow-up step; logging and
            // returning null completes the chain normally.
            BrowsePanel.LOG
                .error("Error handling cache clear event.", throwable);

            return null;

        });
    }

}
