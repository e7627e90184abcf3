/*
 * Copies files from the system clipboard into the folder or volume selected in the navigator,
 * renaming each one with a pattern the user chooses. The action is enabled only while the first
 * selected tree node is a volume or folder and the clipboard offers a file list. When run, it
 * reads the clipboard files, resolves the destination and shows the modal rename dialog. It then
 * submits a scheduled task that copies each file to its planned name under per-file locks, copies
 * the metadata and publishes the new entries to the index. The task listener fills one shared
 * AtomicReference with the activity, and the per-file progress listeners read it.
 */
package de.lanteno.mediatool.actions;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.e.LockFactory;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.content.CopyOption;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.ViewFolder;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.DialogOptions;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasteAndRenameAction extends SelectionBoundAction<TreePath>
{
    /**
     * Package-visible so that FileTransferProgressListener logs through the same logger.
     */
    static Logger log = LoggerFactory.getLogger(PasteAndRenameAction.class);

    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    private final IndexControl volumeService;
    private final MediaMetadataCache renameService;
    private final Renamer filenameComputer;
    /**
     * Package-visible because PasteAndRenameDialog builds its form through this factory.
     */
    final PreviewComponents dialogFactory;
    private final LockFactory lockProvider;
    private final SchedulerService scheduler;
    /**
     * Read by the task and progress listeners to post activity events.
     */
    final EventBus activities;

    @Inject
    public PasteAndRenameAction(
            SwingApplication registry,
            Navigator navigatorView,
            IndexControl volumeService,
            MediaMetadataCache renameService,
            Renamer filenameComputer,
            PreviewComponents dialogFactory, LockFactory lockProvider,
            SchedulerService scheduler,
            EventBus activities)
    {
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getText("Navigator.Actions.PasteAndRename")}), navigatorView.getSelectionModel(), registry);
        this.renameService = renameService;
        this.volumeService = volumeService;
        this.filenameComputer = filenameComputer;
        this.dialogFactory = dialogFactory;
        this.lockProvider = lockProvider;
        this.scheduler = scheduler;
        this.activities = activities;
        // Sets the initial enabled state from whatever is selected when the action is created.
        onSelectionChanged(null, model.selection());
    }

    @Override
    public void onSelectionChanged(Sequence<TreePath> oldSelection, Sequence<TreePath> newSelection)
    {
        updateEnabled(newSelection);
    }

    private void updateEnabled(Sequence<TreePath> selection)
    {
        // Without an index control the enabled state is left as it is.
        if (volumeService == null) {
            return;
        }
        // Both conditions must hold: a volume or folder node must be selected, and the clipboard
        // must currently offer a Java file list.
        setEnabled(isPasteSource(selection) && clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
    }

    private boolean isPasteSource(Sequence<TreePath> selection)
    {
        if (selection.isEmpty()) {
            return false;
        }

        // Only the first selected path counts; its last component is assumed to be a
        // DefaultMutableTreeNode.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.first().getLastPathComponent();
        Object userObject = node.getUserObject();
        return userObject instanceof ViewVolume || userObject instanceof ViewFolder;
    }

    /**
     * Returns the paste target for the first selected node, or null when nothing is selected, the
     * node is neither a folder nor a volume, or the volume is unavailable.
     */
    private Folder resolveDestinationFolder(Sequence<TreePath> selection)
    {
        if (selection.isEmpty()) {
            return null;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.first().getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof ViewFolder) {
            // A folder resolves through its volume's root.
            return ((ViewFolder) userObject).getInfo();
        } else if (userObject instanceof ViewVolume) {
            // A volume that is not connected has no root to paste into.
            ViewVolume volume = (ViewVolume) userObject;
            if (volume.isAvailable()) {
                return volume.getInfo();
            }
        }

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent event)
    {
        // Every clipboard failure also ends in an empty list, so this warning covers both "no
        // regular files" and "clipboard unreadable".
        List<SourceItem> sourceItems = readClipboardItems();
        Window window = EventWindows.windowOf(event);
        if (sourceItems.isEmpty()) {
            // The parent is null, so the message is not tied to the event's window; type 2 is
            // JOptionPane.WARNING_MESSAGE.
            JOptionPane.showMessageDialog(
                    null,
                    Resources.getText("PasteAndRenameDialog.Warning.OnlyFilesSupported"),
                    Resources.getText("PasteAndRenameDialog.Title"),
                    2);
            log.debug("No source items could be found in clip board, ignoring paste and rename action.");
            return;
        }
        Folder destination;
        try {
            // Any exception while resolving the destination is shown in an error dialog and ends
            // the action.
            destination = resolveDestinationFolder(model.selection());
        } catch (Exception e) {
            ErrorDialogs.showError(selectionProvider, window, "Error obtaining device folder for selection.", e);
            return;
        }
        // Reached for a selection that is neither a folder nor a volume, or for a volume that is
        // not available.
        if (destination == null) {
            JOptionPane.showMessageDialog(
                    null,
                    Resources.getText("PasteAndRenameDialog.Warning.IllegalDestination"),
                    Resources.getText("PasteAndRenameDialog.Title"),
                    2);
            log.debug("Destination {} not available for paste and rename, this shouldn't happen.", model.selection().first());
            return;
        }

        // A null result ends the action before any task is scheduled.
        RenameSettings options = showRenameDialog(window, destination, sourceItems);
        if (options == null) {
            return;
        }

        Scheduler taskBuilder = scheduler.getScheduler();
        // Starts empty. PasteAndRenameTaskListener fills it when the task reaches WAITING, and the
        // progress listeners created in performRename read the activity id from it.
        AtomicReference<ActivityDescriptor> resultReference = new AtomicReference<>();
        // The listener is attached before the task is submitted, so it sees the task's first state
        // change.
        taskBuilder.submit((ProgressTask)
                taskBuilder.configure(
                        (Runnable) () -> performRename(sourceItems, options, resultReference))
                        .addListener(new PasteAndRenameTaskListener(this, destination, resultReference))
                        .get()
        );
    }

    private List<SourceItem> readClipboardItems()
    {
        // Collects one SourceItem per regular clipboard file, in clipboard order.
        List<SourceItem> items = Lists.newArrayList();
        try {
            // javaFileListFlavor delivers a List of File objects, hence the unchecked cast.
            List<File> clipboardItems = (List<File>) clipboard.getData(DataFlavor.javaFileListFlavor);
            clipboardItems.forEach(file -> {
                try {
                    // Directories and other non-regular entries are skipped without a message.
                    if (file.isFile()) {
                        items.add(SourceItem.of(volumeService.getItemForFile(file)));
                    }
                } catch (RuntimeException e) {
                    log.warn("Could not create source Item from file {}", LogFormatter.describe(file), e);
                }
            });
        } catch (UnsupportedFlavorException e) {
            // On a flavor or IO failure, the items gathered so far (possibly none) are returned.
            log.error("javaFileListFlavor not supported in system clipboard {}", clipboard, e);
        } catch (IOException e) {
            log.error("Error retrieving javaFileListFlavor from system clipboard {}", clipboard, e);
        }
        return items;
    }

    private RenameSettings showRenameDialog(
            Window window, Folder destination, List<SourceItem> items)
    {
        // The naming variables are BATCH_RENAME plus MULTI for more than one item, otherwise
        // SINGLE; three pasted files give {BATCH_RENAME, MULTI}.
        RenameSettings options = new RenameSettings(
                ImmutableSet.copyOf(Sets.newHashSet(VariableContext.BATCH_RENAME, items.size() > 1 ? VariableContext.MULTI : VariableContext.SINGLE)));
        // The base folder pins every output to the destination folder's absolute path; the form
        // then shows no folder row, which would replace it with its own history.
        options.setBaseDir(FileUtils.fromResource(destination).getAbsolutePath());
        // Preview mode is switched on before the form is built from these settings.
        options.setPreviewMode(true);

        DialogOptions contentPanel = new DialogOptions();
        // The dialog is application-modal, so this call blocks until the user closes it.
        return new PasteAndRenameDialog(
                this,
                window,
                Resources.getText("PasteAndRenameDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                contentPanel,
                items,
                options
        ).showForResult();
    }

    private void performRename(
            List<SourceItem> items, RenameSettings options, AtomicReference<ActivityDescriptor> resultReference)
    {
        // Index entries for the targets that were copied successfully; they are published in one
        // call after the loop.
        List filesAdded = Lists.newArrayList();
        // Sequence number passed to planRename. It advances for every item, including items
        // skipped later.
        AtomicInteger index = new AtomicInteger();
        AtomicLong transferred = new AtomicLong();
        // Batch total for the progress percentage. An item whose size cannot be read counts as 0;
        // for example, sizes 100, unreadable and 300 sum to 400.
        long totalSize = items.stream().mapToLong(item -> {
            long size = 0;
            try {
                size = item.getItem().getSize();
            } catch (RuntimeException e) {
                log.warn("Error obtaining file size for item {}", item, e);
            }
            return size;
        }).sum();
        items.forEach(item -> {
            Pair names;
            try {
                // planRename yields the pair (source file, target file) for this item.
                names = filenameComputer.planRename(item, index.getAndIncrement(), options);
            } catch (ProcessingException exception) {
                log.debug("Exception computing filename for filename pattern '{}' and {}", new Object[]{options.getPattern(), LogFormatter.describe(item), exception});
                // On a ProcessingException, the pair carried by the exception is used instead.
                names = exception.getFunction();
            }
            // A target equal to its source needs no copy, so the item is skipped.
            if (names.first.equals(names.second)) {
                return;
            }
            try {
                // Parent folders of the target are created only when the settings ask for it.
                if (options.getAutocreateDirectories()) {
                    FileUtils.fromResource((RegularFile) names.second).getParentFile().mkdirs();
                }

                boolean result = false;
                RegularFile source = (RegularFile) names.first;
                RegularFile target = (RegularFile) names.second;

                // Read lock on the source and write lock on the target, both from the lock
                // registry for RegularFile.
                Lock readLock = lockProvider.forClass(RegularFile.class).lockFor((RegularFile) names.first).readLock();
                Lock writeLock = lockProvider.forClass(RegularFile.class).lockFor((RegularFile) names.second).writeLock();
                boolean readLocked = readLock.tryLock(3, TimeUnit.SECONDS);
                // Each lock waits up to 3 seconds. Because of &&, the write lock is tried only
                // after the read lock was obtained.
                if (readLocked && writeLock.tryLock(3, TimeUnit.SECONDS)) {
                    try {
                        log.debug("performing cross-fs move {} -> {}", names.first, names.second);
                        // Copies with replacement of an existing target. Every item's listener
                        // shares the run's byte counter, total and activity reference.
                        CopyBuilder.from(source)
                                          .to(target)
                                          .option(CopyOption.REPLACE_EXISTING)
                                          .withListener(new FileTransferProgressListener(
                                                  this, transferred, totalSize, resultReference, item
                                          ))
                                          .build().execute();
                        // Success is judged by whether the target exists after the copy.
                        result = target.exists();
                    } catch (Exception e) {
                        log.warn("Error during cross-fs move", e);
                    } finally {
                        // Both locks were taken to enter this branch, so both are released here.
                        readLock.unlock();
                        writeLock.unlock();
                    }
                } else {
                    // Only the read lock can be held here; releasing the write lock would throw
                    // because it was never acquired.
                    if (readLocked) {
                        readLock.unlock();
                    }
                    log.error("could not aquire lock for <" + names.first + ", " + names.second + ">");
                }
                // Metadata is copied and the target's index entries are collected only after a
                // copy that succeeded.
                if (result) {
                    renameService.copyMetadata(source, target);
                    filesAdded.addAll(volumeService.getMetadata((RegularFile) names.second));
                } else {
                    log.warn("failed to rename {} -> {}.", LogFormatter.describe(names.first), LogFormatter.describe(names.second));
                }
            } catch (RuntimeException e) {
                log.warn("Error renaming item from {} to {}.", LogFormatter.describe(names.first), LogFormatter.describe(names.second), e);
            } catch (InterruptedException e) {
                log.warn("Unable to obtain read or write lock for file transfer.", e);
            } catch (Exception e) {
                log.warn("Unable to copy metadata from source {} to target {}", LogFormatter.describe(names.first), LogFormatter.describe(names.second));
            }
        });

        try {
            // Publishes every new entry at once; a failure here is logged and does not undo the
            // copies.
            volumeService.addMetadata(filesAdded);
        } catch (RuntimeException e) {
            log.warn("Error trying to publish added resources to volume provider service.", e);
        }
    }

    /**
     * Routes selection notifications into the same enable check used by onSelectionChanged.
     */
    @Override
    public void changed(Object oldValue, Object newValue)
    {
        // Both values are cast to Sequence before being forwarded.
        onSelectionChanged((Sequence) oldValue, (Sequence) newValue);
    }
}
