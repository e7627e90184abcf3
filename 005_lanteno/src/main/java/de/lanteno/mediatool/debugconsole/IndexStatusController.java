/*
 * Mirrors the registry's mount points into an observable status list. After initialize, a single
 * background thread runs every 500 ms: it removes entries for mount points no longer listed,
 * updates matching ones and adds new ones. Matching uses equals on the mount point. shutdown stops
 * the schedule.
 */
package de.lanteno.mediatool.debugconsole;

import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.base.Initializable;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.debugconsole.model.IndexStatusEntry;
import de.lanteno.mediatool.debugconsole.model.IndexStatusModel;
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
 * Only initialize and shutdown do work; the other lifecycle hooks are empty.
 */
public class IndexStatusController implements Initializable, Lifecycle {
    /**
     * Final model created once with a null argument and filled only by the polling task.
     */
    private final IndexStatusModel items;
    private final MountPointRegistry registry;
    /**
     * A single thread, so no two refreshes run at the same time.
     */
    private final ScheduledExecutorService scheduler;

    @Inject
    public IndexStatusController(MountPointRegistry registry) {
        this.registry = registry;
        items = new IndexStatusModel(null);
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void initialize() {
        checkNotNull(items);
        checkNotNull(registry);
        // Polling is scheduled only when the first getMountPoints call returns a list. A run that
        // throws ends the schedule for good.
        if (registry.getMountPoints() != null) {
            scheduler.scheduleAtFixedRate(() -> {
                // This local list shadows the field. Inside the task, this.items is the model and
                // items is the registry's current list.
                final List<MountPoint> items = registry.getMountPoints();
                final ObservableList<IndexStatusEntry> list = this.items.getEntries();

                // Stale entries are gathered into a new list before removeAll, so the list is not
                // changed while it is streamed.
                list.removeAll(list.stream()
                        .filter(entry -> items.stream().noneMatch(item -> item.equals(entry.getMountPoint())))
                        .collect(Collectors.toList()));

                // An equal mount point updates its entry; a new one gets an entry. Registry [a, b]
                // with entries [b, c] ends as b updated, c removed and a added.
                items.forEach(mountPoint -> {
                    final Optional<IndexStatusEntry> existing = this.items.getEntries().stream()
                            .filter(entry -> entry.getMountPoint().equals(mountPoint)).findFirst();

                    if (existing.isPresent()) {
                        existing.get().update(mountPoint);
                    } else {
                        this.items.addEntry(new IndexStatusEntry(mountPoint));
                    }
                });
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The same model instance the polling task fills.
     */
    public IndexStatusModel getItems() {
        return items;
    }

    @Override
    public void activate() {
    }

    @Override
    public void shutdown() {
        // Interrupts a running refresh and cancels the fixed-rate schedule.
        scheduler.shutdownNow();
    }

    @Override
    public void dispose() {
    }
}
