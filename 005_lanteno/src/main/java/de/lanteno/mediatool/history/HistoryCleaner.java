/*
 * Keeps the navigation history consistent with media that disappears. register() attaches three
 * listeners to the event bus, and each listener filters the shared history through retainIf, using
 * the resolver, path service and provider check held here. The fields are package-private so that
 * the listeners in this package can reach them.
 */
package de.lanteno.mediatool.history;

import de.lanteno.app.event.EventBus;
import de.lanteno.client.history.NavigationHistory;
import de.lanteno.client.place.PlaceResolver;
import de.lanteno.media.components.mediamanager.ContentChangedEvent;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderUnregisteredEvent;
import de.lanteno.mediatool.drilldown.DrilldownEvent;
import de.lanteno.mediatool.place.BrowseView;
import de.lanteno.mediatool.services.PathResolver;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCleaner {
    final static Logger log = LoggerFactory.getLogger(HistoryCleaner.class);

    private final EventBus eventBus;
    final NavigationHistory history;
    final PlaceResolver placeResolver;
    final PathResolver placeService;

    @Inject
    public HistoryCleaner(EventBus eventBus, NavigationHistory history, PlaceResolver placeResolver, PathResolver placeService) {
        this.eventBus = eventBus;
        this.history = history;
        this.placeResolver = placeResolver;
        this.placeService = placeService;
    }

    /**
     * Each call creates and subscribes a new set of the three listeners.
     */
    public void register() {
        this.eventBus.subscribe(new ItemsRemovedListener(this), ContentChangedEvent.class);
        this.eventBus.subscribe(new ProviderUnregisteredListener(this), ProviderUnregisteredEvent.class);
        this.eventBus.subscribe(new DrilldownListener(this), DrilldownEvent.class);
    }

    /**
     * A place belongs to a provider when the id extracted from its location equals
     * provider.getId(). A location with no extractable id never matches.
     */
    final boolean matchesProvider(MediaProvider provider, BrowseView place) {
        String placeProviderId = placeService.extractId(place.getLocation());
        if(placeProviderId == null) {
            return false;
        }
        return placeProviderId.equals(provider.getId());
    }
}
