package de.lanteno.mediatool.browse;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.content.FsNode;

import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.media.components.cache.events.FlaggedCacheEvent;
import de.lanteno.media.components.cache.events.MetadataServiceEvent;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.SearchCriteria;
import de.lanteno.media.components.mediamanager.SearchCriterion;
import de.lanteno.media.components.mediamanager.SearchQuery;
import de.lanteno.swing.concurrent.BackgroundTasks;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Reacts to cleared metadata caches for items or folders of the displayed provider. It finds the
 * affected browse items by path, reloads their thumbnails and refreshes the panel.
 */
class CacheClearHandler extends AbstractEventListener<MetadataServiceEvent> {

    final ProviderRegistry source;
    final PanelRefresher refresher;
    final BrowsePanel panel;

    CacheClearHandler(BrowsePanel panel, ProviderRegistry source,
        PanelRefresher refresher) {
        this.source = source;
        this.refresher = refresher;
        this.panel = panel;
    }

    @Override
    protected void onEvent(MetadataServiceEvent e) {
        // The displayed provider is read before the background task starts and is used for the
        // whole event.
        MediaProvider provider = panel.getBrowseContainer();
        BackgroundTasks.supply(() -> {
                // Only thumbnail, technical and AVFoundation metadata are relevant. A null result
                // means there is nothing to update.
                if (Collections.disjoint(Set.of(MetadataType.THUMBNAILS,
                    MetadataType.TECHNICAL_METADATA,
                    MetadataType.AVFOUNDATION_METADATA), e.getCachedMetadataTypes())) {
                    return null;
                }
                switch (e.getType()) {
                    case ITEM_CACHE_CLEARED: {
                        // Keeps only entries of the displayed provider and searches each item to
                        // get its current nodes.
                        return e.getResources().stream().filter(FsNode::isItem).filter(
                                r -> source.getProvider(r.getProviderKey()).equals(provider)).
                            map(FsNode::asItem).flatMap(i -> StreamSupport
                                .stream(provider.createOperation(SearchQuery
                                        .of(new SearchCriterion[]{SearchCriteria
                                            .byItem(i)})).spliterator(),
                                    false)).collect(Collectors.toSet());
                    }
                    case FOLDER_CACHE_CLEARED: {
                        // Folder clears are handled only for flagged events with the secondary
                        // flag set. The primary flag is passed as the include argument of
                        // inFolder. Any other folder event falls through to default and yields
                        // null.
                        if (e instanceof FlaggedCacheEvent) {
                            FlaggedCacheEvent fce = (FlaggedCacheEvent) e;
                            if (fce.isSecondaryFlag()) {
                                boolean include = fce.isPrimaryFlag();
                                return e.getResources().stream().filter(FsNode::isFolder).filter(
                                    r -> source.getProvider(r.getProviderKey()).equals(provider)).
                                    map(FsNode::asFolder).flatMap(d -> {
                                        SearchCriterion sc = SearchCriteria
                                            .inFolder(
                                                provider.getId(),
                                                d.getPath(),
                                                include);
                                        return StreamSupport
                                            .stream(provider.createOperation(
                                                SearchQuery.of(sc)).spliterator(),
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
                if (changed != null && !changed.isEmpty()) {
                    // Browse items are matched to the found nodes by path only.
                    Set<BrowseItem> browseItems = panel.browseModel.getItems().stream().filter(
                        b -> changed.stream().anyMatch(c -> c.getPath().equals(b.getPath())))
                        .collect(Collectors.toSet());
                    if (browseItems.isEmpty()) {
                        return;
                    }
                    // Thumbnails are reloaded only when they were among the cleared types.
                    // Matching items for other cleared types are left unchanged.
                    if (e.getCachedMetadataTypes().contains(MetadataType.THUMBNAILS)) {
                        browseItems.forEach((b) -> b.reloadThumbnail(null, true, null));
                        refresher.refresh(panel, true);
                    }
                }
            }
        ).exceptionally((throwable) -> {
            // Failures from the search or the reload are logged here and not rethrown.
            BrowsePanel.LOG
                .error("Error handling cache clear event.", throwable);

            return null;

        });
    }

}
