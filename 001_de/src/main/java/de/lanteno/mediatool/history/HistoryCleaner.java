/*
 * Holds the history, token resolver and path parser that three event handlers share, and registers
 * those handlers for index removal, provider unregistration and selection events. Each handler
 * filters the history by resolving tokens to places and matching their node ids against the
 * event's provider through isSameResource.
 */
package de.lanteno.mediatool.history;

import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.ProviderUnregisteredEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.ui.history.SelectionHolder;
import de.lanteno.ui.place.PlaceService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCleaner {

    final static Logger LOG = LoggerFactory.getLogger(HistoryCleaner.class);

    private final EventBus database;
    final SelectionHolder history;
    final PlaceService resolver;
    final PathResolver places;

    @Inject
    public HistoryCleaner(EventBus bus, SelectionHolder history, PlaceService resolver, PathResolver places) {
        this.database = bus;
        this.history = history;
        this.resolver = resolver;
        this.places = places;
    }

    /**
     * Must run before any cleanup can happen; each call registers fresh handler instances.
     */
    public void registerHandlers() {
        database.register(new ItemRemovalHandler(this), IndexEvent.class);
        database.register(new ProviderUnregisteredHandler(this), ProviderUnregisteredEvent.class);
        database.register(new DrilldownStatusHandler(this), ItemSelectionEvent.class);
    }

    /**
     * Parses the provider id out of the request's node id; an unparseable id matches no provider.
     */
    final boolean isSameResource(VolumeProvider provider, ActivityRequest request) {
        String nodeId = places.parseNodeId(request.getNodeId());
        if (nodeId == null) {
            return false;
        } else {
            return nodeId.equals(provider.getId());
        }
    }
}
