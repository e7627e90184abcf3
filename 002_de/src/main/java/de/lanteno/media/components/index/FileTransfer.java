/*
 * Sets up a single copy or move of a list of files into one folder. copyOrMove picks a target
 * entry for each source, asking the ConflictResolver when the name is taken, then submits a
 * CopyTask and publishes a scheduled event for its activity. The media manager, event bus, file
 * locks and logger kept here are read directly by the task and its operations.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Holder;
import de.lanteno.locks.KeyedLocks;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.scheduling.Execution;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;
import de.lanteno.content.Folder;
import de.lanteno.vfs.FolderOperations;
import de.lanteno.content.RegularFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransfer {

    public static final String TRANSFER_NAME = "Transfer";
    private final SchedulerService scheduler;
    final MediaManager pathProvider;
    final EventBus recents;
    private final MediaCache cache;
    /**
     * Keyed by java.io.File; every operation created for this transfer takes its read and write
     * locks from here.
     */
    final KeyedLocks<File> locks;
    final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final ConflictResolver conflictResolver;
    /**
     * Guarded by the synchronized copyOrMove, which sets it once so a second call fails with
     * IllegalStateException.
     */
    private boolean used = false;
    private AtomicInteger pending = new AtomicInteger();

    public FileTransfer(SchedulerService scheduler, MediaManager pathProvider, EventBus recents, MediaCache cache,
            LockFactory lockFactory, AppStorage appStorage, ConflictResolver conflictResolver) {
        this.scheduler = scheduler;
        this.pathProvider = pathProvider;
        this.recents = recents;
        this.cache = cache;
        this.locks = lockFactory.factoryFor(File.class);
        this.conflictResolver = conflictResolver;
    }

    public synchronized Future<Void> copyOrMove(List<File> files, Folder target, boolean copy) {
        log.debug((copy ? "copying" : "moving") + " {} to {}", files, target);
        Preconditions.checkState(!used, "Copier can only be used once");
        used = true;
        pending.set(files.size());
        List<RegularFile> createdFiles = new ArrayList<>();
        Map<File, RegularFile> targets = new HashMap<File, RegularFile>();
        // double check if there is a conflict, before actually scheduling the
        // task
        for (File source : files) {
            RegularFile t;
            try {
                t = transferFile(target, source, createdFiles);
            } catch (ConflictException e) {
                // Resolution stops at the first conflict the resolver cannot handle: with sources
                // a, b, c and b unresolved, only a gets a target, and the task is still scheduled
                // for it.
                break;
            }
            targets.put(source, t);
        }
        // The descriptor needs the Execution returned by submit, so the task is submitted first
        // and held on the latch until the holder is set and the scheduled event has gone out.
        Holder descriptorHolder = new Holder<>();
        CountDownLatch latch = new CountDownLatch(1);
        Scheduler scheduler = this.scheduler.getScheduler();
        String internalActivityDescription = String.format(
                Localizer.translate("Transfer.Job.Description." + (copy ? "Copy" : "Move")), target.getName());
        Execution future = scheduler
                .submitCallable(new CopyTask(this, latch, descriptorHolder, files, targets, copy));
        ActivityDescriptor activityDescriptor = new ActivityDescriptor(future, internalActivityDescription,
                TRANSFER_NAME);
        descriptorHolder.set(activityDescriptor);
        recents.publish(ActivityEventFactory.scheduled(activityDescriptor));
        latch.countDown();
        return future;
    }

    final void addMoveOperations(List<TransferOperation> operations, Folder rootFolder, Folder target,
            boolean copy) {
        // The flag becomes the walker's move flag and thus each file step's deleteSource, so true
        // deletes the sources after copying.
        rootFolder.apply(FolderOperations.walk(target, new TreeWalkerListener(this, operations, copy)));
    }

    private RegularFile transferFile(Folder target, File child, List<RegularFile> createdFiles)
            throws ConflictException {
        String fileName = child.getName();
        // An existing entry is used first. Otherwise an entry chosen for an earlier source with
        // the same name counts as a clash, so /x/a.jpg and /y/a.jpg sent into one folder make the
        // second go through the resolver.
        RegularFile candidate = target.resolveEntry(fileName);
        if (candidate == null) {
            for (RegularFile createdFile : createdFiles) {
                if (child.getName().equals(createdFile.getName())) {
                    candidate = createdFile;
                }
            }
        }
        RegularFile targetNode = (candidate != null) ? resolveConflict(child, candidate)
                : (child.isDirectory() ? target.getChildFolder(fileName) : target.getChildFile(fileName));
        // Recording every chosen entry lets later sources in the same call see names not yet on
        // disk.
        if (targetNode != null) {
            createdFiles.add(targetNode);
        }
        return targetNode;
    }

    private RegularFile resolveConflict(File child, RegularFile candidate)
            throws ConflictException {
        // A null task raises ConflictException; otherwise whatever the task's resolve returns is
        // used as the target.
        FileCopyTask task = conflictResolver.resolve(child, candidate);
        if (task == null) {
            throw new ConflictException();
        } else {
            return task.resolve();
        }
    }
}
