/*
 * Runs a scheduled copy or move. It waits until the scheduling side has stored the activity
 * descriptor, turns every source that has a target into transfer steps, then runs them one at a
 * time while publishing started, progress and ended events. Progress is measured against the
 * summed getSize of all steps, and the running total sits in a one-element array that
 * ByteProgressListener also writes during byte copies.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.scheduling.TaskInterruptedException;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.vfs.FolderOperations;
import de.lanteno.content.RegularFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

class CopyTask implements Callable<Void> {

    /**
     * FileTransfer counts this down only after the descriptor is in descriptorHolder, so once
     * await returns the holder is filled when call reads it.
     */
    final CountDownLatch latch;
    final Holder descriptorHolder;
    final List<File> files;
    final Map<File, RegularFile> targets;
    /**
     * When true every source is kept. When false sources are moved: in one step when source and
     * target share a mount point name, and by copying then deleting otherwise.
     */
    final boolean copy;
    final FileTransfer fileTransfer;

    CopyTask(FileTransfer fileTransfer, CountDownLatch latch, Holder descriptorHolder, List<File> files,
            Map<File, RegularFile> targets, boolean copy) {
        this.fileTransfer = fileTransfer;
        this.latch = latch;
        this.descriptorHolder = descriptorHolder;
        this.files = files;
        this.targets = targets;
        this.copy = copy;
    }

    @SneakyThrows
    @Override
    public Void call() {
        latch.await();
        List<TransferOperation> list = Lists.newArrayList();
        ActivityDescriptor activityDescriptor = (ActivityDescriptor) descriptorHolder.get();
        fileTransfer.recents.publish(ActivityEventFactory.started(activityDescriptor));
        try {
            for (File source : files) {
                RegularFile targetNode = targets.get(source);
                // Sources with no target entry are skipped, such as the one that hit an unresolved
                // conflict and every source after it.
                if (targetNode == null) {
                    continue;
                }
                if (source.isDirectory()) {
                    Folder targetFolder = (Folder) targetNode;
                    // A directory's target folder is created and announced when missing; otherwise
                    // defaultOperation is applied to the existing folder before anything is
                    // queued.
                    if (!targetFolder.exists()) {
                        targetFolder.create();
                        fileTransfer.pathProvider.publishPathEvents(Collections.singleton(targetFolder));
                    } else {
                        targetFolder.apply(FolderOperations.defaultOperation());
                    }
                    Folder sourceFolder = fileTransfer.pathProvider.getMountPointId(source);
                    if (copy) {
                        // Copying walks the whole tree, queueing a non-deleting file step per file
                        // and a creation step per missing target folder.
                        fileTransfer.addMoveOperations(list, sourceFolder, targetFolder, false);
                    } else {
                        if (!sourceFolder.adaptTo(MountPointPath.class).getMountPointName()
                                .equals(targetFolder.adaptTo(MountPointPath.class).getMountPointName())) {
                            // cross-FileSystem move is a copy+delete
                            fileTransfer.log.debug("cross filesystem move {}->{}", sourceFolder,
                                    targetFolder);
                            fileTransfer.addMoveOperations(list, sourceFolder, targetFolder, true);
                        } else {
                            list.add(new ReplaceFolderOperation(fileTransfer, sourceFolder, targetFolder));
                        }
                    }
                } else {
                    IoSource sourceId = fileTransfer.pathProvider.toSystemId(source);
                    RegularFile targetMediaFile = (RegularFile) targetNode;
                    if (copy) {
                        list.add(new MoveFileOperation(fileTransfer, sourceId, targetMediaFile, false));
                    } else {
                        if (!sourceId.adaptTo(MountPointPath.class).getMountPointName()
                                .equals(targetMediaFile.adaptTo(MountPointPath.class).getMountPointName())) {
                            // cross-FileSystem move is a copy+delete
                            fileTransfer.log.debug("cross filesystem move {}->{}", sourceId,
                                    targetMediaFile);
                            list.add(new MoveFileOperation(fileTransfer, sourceId, targetMediaFile, true));
                        } else {
                            list.add(new CopyFileOperation(fileTransfer, source, targetMediaFile));
                        }
                    }
                }
            }
            // Example: two moved files of 3,000 and 5,000 bytes plus one folder step give
            // totalSize 8,001, since steps other than MoveFileOperation count 1. An empty list
            // publishes no progress.
            long totalSize = 0;
            for (TransferOperation operation : list) {
                totalSize += operation.getSize();
            }
            long offset = 0;
            final long[] written = new long[] { 0 };
            for (TransferOperation operation : list) {
                offset = written[0];
                // Interruption is checked only between steps, so a step already running finishes
                // first.
                if (Thread.currentThread().isInterrupted()) {
                    throw new TaskInterruptedException();
                }
                if (operation instanceof MoveFileOperation) {
                    MoveFileOperation mso = (MoveFileOperation) operation;
                    // the size is taken before copying, as the source may be deleted afterwards
                    long end = offset + mso.getSize();
                    mso.copyFile(
                            new ByteProgressListener(this, written, offset, activityDescriptor, totalSize));
                    // Setting the end explicitly puts progress exactly at the file boundary, e.g.
                    // offset 3,000 and size 5,000 give 8,000, whatever count the listener last
                    // saw.
                    written[0] = end;
                } else {
                    operation.run();
                    written[0] += operation.getSize();
                }
                // This event is sent after every step, unlike the listener's events, which wait
                // for more than 1,000,000 new bytes.
                fileTransfer.recents.publish(ActivityEventFactory.progress(activityDescriptor,
                        (double) 100 * written[0] / totalSize));
            }
            fileTransfer.recents.publish(ActivityEventFactory.ended(activityDescriptor));
        } catch (IOException e) {
            fileTransfer.recents.publish(ActivityEventFactory.endedWithError(activityDescriptor,
                    Throwables.getStackTraceAsString(e)));
            throw e;
        }
        return null;
    }

}
