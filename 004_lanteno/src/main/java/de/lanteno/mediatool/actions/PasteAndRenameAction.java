package de.lanteno.mediatool.actions;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.locks.LockProvider;
import de.lanteno.files.CopyOptionsBuilder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.files.TransferOption;
import de.lanteno.files.local.IndexStore;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.Volume;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filenaming.FileNamingOptions;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.filenaming.FilenameComputer;
import de.lanteno.mediatool.filenaming.FilenameException;
import de.lanteno.mediatool.navigator.FolderNode;
import de.lanteno.mediatool.navigator.LocationNode;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.framework.events.EventDispatcher;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.context.MediaSelection;
import de.lanteno.tasks.ScheduledTask;
import de.lanteno.scheduling.TaskBuilder;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.dialogs.DialogPanel;
import de.lanteno.swing.dialogs.MessageDialogs;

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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the files on the system clipboard into the folder or location selected in the navigator.
 * Each copy gets a name from the file naming dialog, and the copying runs as a scheduled task that
 * reports progress as an activity.
 */
public class PasteAndRenameAction extends BaseAction
{
    static Logger log = LoggerFactory.getLogger(PasteAndRenameAction.class);

    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    private final VolumeService volumeService;
    private final MetaDataCache renameService;
    private final FilenameComputer filenameComputer;
    final FileNamingPresenterProvider dialogFactory;
    private final LockProvider lockProvider;
    private final TaskScheduler scheduler;
    final EventDispatcher activities;

    @Inject
    public PasteAndRenameAction(
            ActionRegistry registry,
            NavigatorViewPart navigatorView,
            VolumeService volumeService,
            MetaDataCache renameService,
            FilenameComputer filenameComputer,
            FileNamingPresenterProvider dialogFactory, LockProvider lockProvider,
            TaskScheduler scheduler,
            EventDispatcher activities)
    {
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getString("Navigator.Actions.PasteAndRename")}), navigatorView.getDataSource(), registry);
        this.renameService = renameService;
        this.volumeService = volumeService;
        this.filenameComputer = filenameComputer;
        this.dialogFactory = dialogFactory;
        this.lockProvider = lockProvider;
        this.scheduler = scheduler;
        this.activities = activities;
        // Sets the initial enabled state from the current selection, since no selection change has
        // arrived yet.
        onSelectionChanged(null, dataSource.selection());
    }

    @Override
    public void onSelectionChanged(MediaSelection oldSelection, MediaSelection newSelection)
    {
        updateEnabled(newSelection);
    }

    private void updateEnabled(MediaSelection<TreePath> selection)
    {
        // A call arriving before the constructor has assigned the fields leaves the enabled state
        // untouched.
        if (volumeService == null) {
            return;
        }
        // Enabled only for a location or folder node while the clipboard offers a file list. The
        // clipboard is checked only when the selection changes.
        setEnabled(isPasteSource(selection) && clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
    }

    private boolean isPasteSource(MediaSelection<TreePath> selection)
    {
        // Only the first selected path counts; any further selected paths are ignored.
        if (selection.isEmpty()) {
            return false;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.first().getLastPathComponent();
        Object userObject = node.getUserObject();
        return userObject instanceof LocationNode || userObject instanceof FolderNode;
    }

    /**
     * Returns null for an empty selection, an unavailable folder, a volume root without a volume,
     * or any other node type. The caller shows a warning for null.
     */
    private Folder resolveDestinationFolder(MediaSelection<TreePath> selection)
    {
        if (selection.isEmpty()) {
            return null;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.first().getLastPathComponent();
        Object userObject = node.getUserObject();
        if (userObject instanceof FolderNode) {
            FolderKey folderKey = ((FolderNode) userObject).getFolderKey();
            if (!folderKey.isAvailable()) {
                return null;
            }
            // Non-root folders resolve through their folder reference; volume roots use the
            // volume's root reference.
            if (!folderKey.isVolumeRoot()) {
                return volumeService.locationOf(folderKey.getFolder().getReference());
            } else {
                Volume volume = folderKey.getVolume();
                if (volume != null) {
                    return volume.getRoot().getReference();
                }
            }
        } else if (userObject instanceof LocationNode) {
            return volumeService.locationOf(((LocationNode) userObject).getLocationKey());
        }

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent event)
    {
        // Holds only regular files, so the list is also empty when the clipboard held only
        // directories or could not be read.
        List<SourceItem> sourceItems = readClipboardItems();
        Window window = ComponentUtils.windowOf(event);
        if (sourceItems.isEmpty()) {
            MessageDialogs.showMessage(
                    null,
                    Resources.getString("PasteAndRenameDialog.Warning.OnlyFilesSupported"),
                    Resources.getString("PasteAndRenameDialog.Title"),
                    2);
            log.debug("No source items could be found in clip board, ignoring paste and rename action.");
            return;
        }
        Folder destination;
        try {
            // Resolving can throw from the volume service; the error is reported and the paste is
            // abandoned.
            destination = resolveDestinationFolder(dataSource.selection());
        } catch (Exception e) {
            ErrorReporter.reportError(registry, window, "Error obtaining device folder for selection.", e);
            return;
        }
        if (destination == null) {
            MessageDialogs.showMessage(
                    null,
                    Resources.getString("PasteAndRenameDialog.Warning.IllegalDestination"),
                    Resources.getString("PasteAndRenameDialog.Title"),
                    2);
            log.debug("Destination {} not available for paste and rename, this shouldn't happen.", dataSource.selection().first());
            return;
        }

        FileNamingOptions options = showRenameDialog(window, destination, sourceItems);
        // Null means the dialog was cancelled.
        if (options == null) {
            return;
        }

        TaskBuilder taskBuilder = scheduler.newTask();
        // The task listener fills this with the activity on WAITING. The progress listener and
        // later state changes read it to address their events.
        AtomicReference<Activity> resultReference = new AtomicReference<>();
        taskBuilder.schedule((ScheduledTask)
                taskBuilder.forRunnable(
                        (Runnable) () -> performRename(sourceItems, options, resultReference))
                        .withListener(new PasteAndRenameTaskListener(this, destination, resultReference))
                        .get()
        );
    }

    /**
     * A clipboard read failure yields an empty list. A file that cannot be resolved is skipped
     * alone. Directories are skipped silently.
     */
    private List<SourceItem> readClipboardItems()
    {
        List<SourceItem> items = Lists.newArrayList();
        try {
            List<File> clipboardItems = (List<File>) clipboard.getData(DataFlavor.javaFileListFlavor);
            clipboardItems.forEach(file -> {
                try {
                    if (file.isFile()) {
                        items.add(SourceItem.of(volumeService.resolve(file)));
                    }
                } catch (IOException e) {
                    log.warn("Could not create source Item from file {}", LogFormatter.format(file), e);
                }
            });
        } catch (UnsupportedFlavorException e) {
            log.error("javaFileListFlavor not supported in system clipboard {}", clipboard, e);
        } catch (IOException e) {
            log.error("Error retrieving javaFileListFlavor from system clipboard {}", clipboard, e);
        }
        return items;
    }

    private FileNamingOptions showRenameDialog(
            Window window, Folder destination, List<SourceItem> items)
    {
        // Kinds are BATCH_RENAME plus MULTI for more than one item, otherwise SINGLE.
        FileNamingOptions options = new FileNamingOptions(
                ImmutableSet.copyOf(Sets.newHashSet(ItemKind.BATCH_RENAME, items.size() > 1 ? ItemKind.MULTI : ItemKind.SINGLE)));
        // Copy mode with a fixed target pins every output to the destination folder's absolute
        // path.
        options.setCopyMode(true);
        options.setFixedTarget(true);
        options.setTargetFolder(IndexStore.toFile(destination).getAbsolutePath());

        DialogPanel contentPanel = new DialogPanel();
        return (FileNamingOptions) new PasteAndRenameDialog(
                this,
                window,
                Resources.getString("PasteAndRenameDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                contentPanel,
                items,
                options
        ).showForResult();
    }

    /**
     * Copies items one after another on the task thread. A failing item is logged and the loop
     * moves on to the next.
     */
    private void performRename(
            List<SourceItem> items, FileNamingOptions options, AtomicReference<Activity> resultReference)
    {
        List filesAdded = Lists.newArrayList();
        AtomicInteger index = new AtomicInteger();
        AtomicLong transferred = new AtomicLong();
        // Total bytes across all items, used as the progress denominator. An item whose size
        // cannot be read counts as 0.
        long totalSize = items.stream().mapToLong(item -> {
            long size = 0;
            try {
                size = item.resource().getSize();
            } catch (IOException e) {
                log.warn("Error obtaining file size for item {}", item, e);
            }
            return size;
        }).sum();
        items.forEach(item -> {
            Pair names;
            try {
                // Every item takes the next index, even one skipped later. For three items the
                // indices are 0, 1 and 2.
                names = filenameComputer.computeNames(item, index.getAndIncrement(), options);
            } catch (FilenameException exception) {
                log.debug("Exception computing filename for filename pattern '{}' and {}", new Object[]{options.getPattern(), LogFormatter.format(item), exception});
                // The names carried by the exception are used, so the item is still processed.
                names = exception.getNames();
            }
            // Identical source and target means nothing to copy; the item is skipped and not
            // published.
            if (names.first.equals(names.second)) {
                return;
            }
            try {
                if (options.shouldPrepareTarget()) {
                    volumeService.prepareTarget((RegularFile) names.second);
                }

                boolean result = false;
                RegularFile source = (RegularFile) names.first;
                RegularFile target = (RegularFile) names.second;

                // Read lock on the source, write lock on the target, each waited for up to 3
                // seconds. The write lock is only tried once the read lock is held.
                Lock readLock = lockProvider.forType(RegularFile.class).lockFor((RegularFile) names.first).readLock();
                Lock writeLock = lockProvider.forType(RegularFile.class).lockFor((RegularFile) names.second).writeLock();
                boolean readLocked = readLock.tryLock(3, TimeUnit.SECONDS);
                if (readLocked && writeLock.tryLock(3, TimeUnit.SECONDS)) {
                    try {
                        log.debug("performing cross-fs move {} -> {}", names.first, names.second);
                        CopyOptionsBuilder.from(source)
                                          .to(target)
                                          .option(TransferOption.REPLACE_EXISTING)
                                          .listener(new FileTransferProgressListener(
                                                  this, transferred, totalSize, resultReference, item
                                          ))
                                          .build().execute();
                        // Success is judged by the target existing after the copy;
                        // REPLACE_EXISTING lets an existing target be overwritten.
                        result = target.exists();
                    } catch (Exception e) {
                        log.warn("Error during cross-fs move", e);
                    } finally {
                        readLock.unlock();
                        writeLock.unlock();
                    }
                } else {
                    // Only the read lock can be held here, so only it is released.
                    if (readLocked) {
                        readLock.unlock();
                    }
                    log.error("could not aquire lock for <" + names.first + ", " + names.second + ">");
                }
                // Metadata is copied and resources collected only for a successful copy.
                if (result) {
                    renameService.copyMetadata(source, target);
                    filesAdded.addAll(volumeService.collectResources((RegularFile) names.second));
                } else {
                    log.warn("failed to rename {} -> {}.", LogFormatter.format(names.first), LogFormatter.format(names.second));
                }
            } catch (IOException e) {
                log.warn("Error renaming item from {} to {}.", LogFormatter.format(names.first), LogFormatter.format(names.second), e);
            } catch (InterruptedException e) {
                log.warn("Unable to obtain read or write lock for file transfer.", e);
            } catch (Exception e) {
                log.warn("Unable to copy metadata from source {} to target {}", LogFormatter.format(names.first), LogFormatter.format(names.second));
            }
        });

        try {
            // Published once after all items, including when nothing was added.
            volumeService.publishAdded(filesAdded);
        } catch (IOException e) {
            log.warn("Error trying to publish added resources to volume provider service.", e);
        }
    }

    @Override
    public void changed(Object oldValue, Object newValue)
    {
        // Both values are cast to MediaSelection before being forwarded.
        onSelectionChanged((MediaSelection) oldValue, (MediaSelection) newValue);
    }
}
