/*
 * Mirrors the registry's mount points into a list of file-info view models. run schedules a task
 * every 500 ms on a single thread. The task removes models whose mount point has gone, refreshes
 * the remaining ones, and adds models for new mount points. The list is exposed through
 * getMountPointModel and is changed on the scheduler thread. stop shuts that thread down for good,
 * while start and refresh do nothing.
 */
package de.lanteno.mediatool.debug;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.model.FileInfoViewModel;
import de.lanteno.mediatool.model.FileInfoViewModelList;
import de.lanteno.ui.ComponentLifecycle;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.inject.Inject;

public class MountPointUpdater implements ThrowingTask, ComponentLifecycle {

    private final FileInfoViewModelList mountPointModel;

    private final MountPointRegistry mountPointSource;

    private final ScheduledExecutorService scheduler;

    @Inject
    public MountPointUpdater(MountPointRegistry mountPointSource) {
        this.mountPointSource = mountPointSource;
        this.mountPointModel = new FileInfoViewModelList(null);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void run() {
        Preconditions.checkNotNull(mountPointModel);
        Preconditions.checkNotNull(mountPointSource);
        // Checked once. If the first read is null, nothing is scheduled and the list stays empty.
        if (mountPointSource.getMountPoints() != null) {
            scheduler.scheduleAtFixedRate(() -> {
                List<MountPoint> volumes = mountPointSource.getMountPoints();
                ObservableList<FileInfoViewModel> items = mountPointModel.getItems();
                // Collected before removal, so the list is not changed while it is being streamed.
                List<FileInfoViewModel> toRemove = items.stream()
                        .filter(item -> volumes.stream().noneMatch(volume -> volume.equals(item.getSource())))
                        .collect(Collectors.toList());
                // Removes every model equal to one in toRemove.
                items.removeAll(toRemove);
                volumes.forEach(volume -> {
                    // The list is read again after the removal, so removed models are never
                    // matched. For example, with mount points X and Y and models for Y and Z, Z is
                    // dropped, Y is refreshed and X is added.
                    Optional<FileInfoViewModel> fileInfo = mountPointModel.getItems().stream()
                            .filter(item -> item.getSource().equals(volume))
                            .findFirst();
                    if (fileInfo.isPresent()) {
                        fileInfo.get().refresh(volume);
                    } else {
                        mountPointModel.add(new FileInfoViewModel(volume));
                    }
                });
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    public FileInfoViewModelList getMountPointModel() {
        return mountPointModel;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // The executor cannot be reused afterwards, so run after stop throws
        // RejectedExecutionException.
        scheduler.shutdownNow();
    }

    @Override
    public void refresh() {

    }
}
