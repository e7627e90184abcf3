/*
 * Keeps a list of view models in step with the volumes the index control reports. run schedules a
 * task every 500 ms on its own single thread. The task drops models whose volume has gone,
 * refreshes models whose volume is still present, and adds models for new volumes. The same list
 * is bound by the panel, and it is changed from the scheduler thread. stop shuts that thread down,
 * while start and refresh do nothing.
 */
package de.lanteno.mediatool.debug;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.model.ResourceViewModel;
import de.lanteno.mediatool.model.ResourceViewModelList;
import de.lanteno.ui.ComponentLifecycle;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.inject.Inject;

public class IndexStatusUpdater implements ThrowingTask, ComponentLifecycle {

    private ResourceViewModelList indexModel;

    private final IndexControl mediaSource;

    private final ScheduledExecutorService scheduler;

    @Inject
    public IndexStatusUpdater(IndexControl mediaSource) {
        this.mediaSource = mediaSource;
        this.indexModel = new ResourceViewModelList(null);
        // A single thread, so two updates never overlap. It runs until stop.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void run() {
        Preconditions.checkNotNull(indexModel);
        Preconditions.checkNotNull(mediaSource);
        // Checked once. If the first read is null, nothing is scheduled and the list stays empty.
        if (mediaSource.getVolumes() != null) {
            scheduler.scheduleAtFixedRate(() -> {
                List<VolumeProvider> volumes = mediaSource.getVolumes();
                ObservableList<ResourceViewModel> items = indexModel.getItems();

                // Matches are collected into a new list before removal, so the observable list is
                // not changed while it is being streamed.
                items.stream()
                        .filter(item -> volumes.stream().noneMatch(volume -> volume.equals(item.getSource())))
                        .collect(Collectors.toList())
                        .forEach(items::remove);
                // Matching uses equals on the source. For example, with volumes A and B and models
                // for B and C, C is removed, B is refreshed and A is added.
                volumes.forEach(volume -> {
                    Optional<ResourceViewModel> resource = items.stream()
                            .filter(item -> item.getSource().equals(volume))
                            .findFirst();
                    if (resource.isPresent()) {
                        resource.get().refresh(volume);
                    } else {
                        indexModel.add(new ResourceViewModel(volume));
                    }
                });
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    ResourceViewModelList getIndexModel() {
        return indexModel;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // The executor cannot be reused, so calling run after stop throws
        // RejectedExecutionException.
        scheduler.shutdownNow();
    }

    @Override
    public void refresh() {
    }
}
