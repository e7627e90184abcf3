package de.lanteno.mediatool.actions;

import de.lanteno.base.Pair;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.e.LockFactory;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.ViewFolder;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.mediatool.rename.PresetModule;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the files on the system clipboard into the folder or volume selected in the navigator,
 * each under a name from the batch rename dialog. The copying runs in the background behind a
 * progress dialog.
 */
public class PasteAndRenameAction extends SelectionBoundAction<TreePath> {

    private static final Logger log = LoggerFactory.getLogger(PasteAndRenameAction.class);

    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    private final IndexControl index;
    private final MediaMetadataCache metadataCache;
    private final Renamer renamer;
    private final PresetModule renameDialogs;
    private final LockFactory lockFactory;

    @Inject
    public PasteAndRenameAction(SwingApplication context, Navigator navigator, IndexControl index,
            MediaMetadataCache metadataCache, Renamer renamer, PresetModule renameDialogs, LockFactory lockFactory) {
        super(Resources.formatText("Actions.Ellipsify", Resources.getText("Navigator.Actions.PasteAndRename")),
                navigator.getSelectionModel(), context);
        this.index = index;
        this.metadataCache = metadataCache;
        this.renamer = renamer;
        this.renameDialogs = renameDialogs;
        this.lockFactory = lockFactory;
        // The call from the super constructor came before the fields were set.
        onSelectionChanged(null, model.selection());
    }

    @Override
    public void onSelectionChanged(Sequence<TreePath> oldSelection, Sequence<TreePath> newSelection) {
        if (index == null) {
            return;
        }
        // Enabled for a volume or folder while the clipboard offers a file list; the clipboard is
        // checked only when the selection changes.
        setEnabled(selectedNode(newSelection) != null && clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
    }

    /** The volume or folder of the first selected path, or null. */
    private static ViewNode selectedNode(Sequence<TreePath> selection) {
        if (selection == null || selection.isEmpty()) {
            return null;
        }
        Object userObject = ((DefaultMutableTreeNode) selection.first().getLastPathComponent()).getUserObject();
        return userObject instanceof ViewVolume || userObject instanceof ViewFolder ? (ViewNode) userObject : null;
    }

    /** The destination folder, or null for no selection or a volume that is not connected. */
    private static Folder resolveDestinationFolder(Sequence<TreePath> selection) {
        ViewNode node = selectedNode(selection);
        if (node == null || node instanceof ViewVolume && !((ViewVolume) node).isAvailable()) {
            return null;
        }
        return node.getInfo();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.windowOf(event);
        // Holds only regular files, so it is also empty when the clipboard held only directories
        // or could not be read.
        List<SourceItem> items = readClipboardItems();
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(window, Resources.getText("PasteAndRenameDialog.Warning.OnlyFilesSupported"),
                    Resources.getText("PasteAndRenameDialog.Title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Folder destination;
        try {
            destination = resolveDestinationFolder(model.selection());
        } catch (Exception e) {
            ErrorDialogs.showError(selectionProvider, window, e);
            return;
        }
        if (destination == null) {
            JOptionPane.showMessageDialog(window, Resources.getText("PasteAndRenameDialog.Warning.IllegalDestination"),
                    Resources.getText("PasteAndRenameDialog.Title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Every output goes to the destination folder's absolute path.
        RenameSettings settings = new RenameSettings(VariableContext.BATCH_RENAME,
                items.size() > 1 ? VariableContext.MULTI : VariableContext.SINGLE);
        settings.setBaseDir(FileUtils.fromResource(destination).getAbsolutePath());

        DialogResult result = renameDialogs.createBuilder()
                .setOwner(window)
                .setInputFiles(items)
                .setSettings(settings)
                .setOptions(new DialogOptions())
                .create()
                .showDialog();
        // Any result but OK copies nothing.
        if (result == DialogResult.OK) {
            ProgressDialog progress = new ProgressDialog(window, Resources.getText("PasteAndRenameDialog.Title"));
            progress.setMaximum(items.size());
            progress.show();
            new CopyWorker(items, settings, progress, window).execute();
        }
    }

    /**
     * A clipboard read failure gives an empty list. A file the index cannot resolve is skipped
     * alone, directories silently.
     */
    @SuppressWarnings("unchecked")
    private List<SourceItem> readClipboardItems() {
        List<SourceItem> items = new ArrayList<>();
        try {
            for (File file : (List<File>) clipboard.getData(DataFlavor.javaFileListFlavor)) {
                if (file.isFile()) {
                    RegularFile item = index.getItemForFile(file);
                    if (item != null) {
                        items.add(SourceItem.of(item));
                    } else {
                        log.warn("Could not resolve clipboard file {}", file);
                    }
                }
            }
        } catch (UnsupportedFlavorException | IOException e) {
            log.error("Error retrieving the file list from the system clipboard", e);
        }
        return items;
    }

    /**
     * Copies one item after the other; a failing item is logged and the next one follows. The
     * copies are added to the index once at the end.
     */
    private void copyItems(List<SourceItem> items, RenameSettings settings, Runnable itemDone) {
        List<FsNode> added = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            SourceItem item = items.get(i);
            Pair<RegularFile, RegularFile> names;
            try {
                names = renamer.planRename(item, i, settings);
            } catch (ProcessingException e) {
                log.debug("Exception computing filename for pattern '{}' and {}", settings.getPattern(), item, e);
                // The names carried by the exception are used, so the item is still copied.
                names = e.getFunction();
            }
            // Identical source and target means nothing to copy.
            if (!names.first.equals(names.second)) {
                copyItem(names.first, names.second, added);
            }
            itemDone.run();
        }
        index.addMetadata(added);
    }

    private void copyItem(RegularFile source, RegularFile target, List<FsNode> added) {
        try {
            // Read lock on the source, write lock on the target, each awaited for up to 3 seconds.
            Lock readLock = lockFactory.forClass(RegularFile.class).lockFor(source).readLock();
            Lock writeLock = lockFactory.forClass(RegularFile.class).lockFor(target).writeLock();
            boolean readLocked = readLock.tryLock(3, TimeUnit.SECONDS);
            boolean copied = false;
            if (readLocked && writeLock.tryLock(3, TimeUnit.SECONDS)) {
                try {
                    CopyBuilder.from(source).to(target).withOption(CopyOption.REPLACE_EXISTING).build().execute();
                    copied = target.exists();
                } finally {
                    readLock.unlock();
                    writeLock.unlock();
                }
            } else {
                if (readLocked) {
                    readLock.unlock();
                }
                log.error("could not acquire lock for <{}, {}>", source, target);
            }
            // Metadata is copied and the copy indexed only after a successful copy.
            if (copied) {
                metadataCache.copyMetadata(source, target);
                added.addAll(index.getMetadata(target));
            } else {
                log.warn("failed to copy {} -> {}", source, target);
            }
        } catch (Exception e) {
            log.warn("Error copying {} to {}", source, target, e);
        }
    }

    private class CopyWorker extends SwingWorker<Void, Integer> {
        private final List<SourceItem> items;
        private final RenameSettings settings;
        private final ProgressDialog progress;
        private final Window window;

        CopyWorker(List<SourceItem> items, RenameSettings settings, ProgressDialog progress, Window window) {
            this.items = items;
            this.settings = settings;
            this.progress = progress;
            this.window = window;
        }

        @Override
        protected Void doInBackground() {
            copyItems(items, settings, () -> publish(1));
            return null;
        }

        @Override
        protected void process(List<Integer> done) {
            progress.increment(done.size());
        }

        @Override
        protected void done() {
            progress.finish();
            try {
                get();
            } catch (Exception e) {
                ErrorDialogs.showError(selectionProvider, window, e);
            }
        }
    }
}
