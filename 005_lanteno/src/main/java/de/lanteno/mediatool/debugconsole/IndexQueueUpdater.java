/*
 * Keeps an observable list of index queue entries matched to the registry's media providers. After
 * initialize, a single background thread runs every 500 ms: it drops entries whose provider is
 * gone, updates matching entries and adds new ones. Provider matching uses equals. shutdown stops
 * the polling for good.
 */
package de.lanteno.mediatool.debugconsole;

import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.base.Initializable;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.debugconsole.model.IndexQueueEntry;
import de.lanteno.mediatool.debugconsole.model.IndexQueueModel;
import de.lanteno.mvc.Lifecycle;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.inject.Inject;

/**
 * Lifecycle hooks other than shutdown do nothing.
 */
public class IndexQueueUpdater implements Initializable, Lifecycle {
    /**
     * Created once in the constructor with a null argument. The same model is handed out by
     * getItems and filled by the polling task.
     */
    private IndexQueueModel items;
    private final ProviderRegistry source;
    /**
     * A single thread, so polling runs never overlap.
     */
    private final ScheduledExecutorService scheduler;

    @Inject
    public IndexQueueUpdater(ProviderRegistry source) {
        this.source = source;
        items = new IndexQueueModel(null);
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void initialize() {
        checkNotNull(items);
        checkNotNull(source);

        // Polling starts only if the registry returns a list at initialize time. A null list here
        // means no polling ever starts. Any exception in a later run stops all further runs, since
        // scheduleAtFixedRate drops subsequent executions after one throws.
        if (source.getProviders() != null) {
            // First run at once, then every 500 ms on the scheduler thread.
            scheduler.scheduleAtFixedRate(() -> {
                final List<MediaProvider> providers = source.getProviders();
                final ObservableList<IndexQueueEntry> entries = items.getEntries();

                // Stale entries are collected into a separate list first, so the observable list
                // is not changed while it is being streamed.
                entries.stream()
                        .filter(entry -> providers.stream().noneMatch(provider -> provider.equals(entry.getProvider())))
                        .collect(Collectors.toList())
                        .forEach(entries::remove);

                // An entry whose provider equals this one is updated in place. Otherwise a new
                // entry is added. Each provider thus keeps one entry: providers A and B with
                // entries for B and C leave B updated, C removed and A added.
                providers.forEach(provider -> {
                    final Optional<IndexQueueEntry> first = entries.stream()
                            .filter(entry -> entry.getProvider().equals(provider))
                            .findFirst();

                    if (first.isPresent()) {
                        first.get().update(provider);
                    } else {
                        items.addEntry(new IndexQueueEntry(provider));
                    }
                });

            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    IndexQueueModel getItems() {
        return items;
    }

    @Override
    public void activate() {
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts a running poll. Scheduling again after this throws
        // RejectedExecutionException.
        scheduler.shutdownNow();
    }

    @Override
    public void dispose() {
    }
}
