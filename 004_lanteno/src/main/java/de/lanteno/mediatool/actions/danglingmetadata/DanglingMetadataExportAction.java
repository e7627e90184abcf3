package de.lanteno.mediatool.actions.danglingmetadata;

import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.action.MediaSelection;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.DescriptiveMetadataParser;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.navigator.NavigatorNode;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileChoosers;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;
import de.lanteno.swing.util.AsyncRunner;
import de.lanteno.vfs.FileItem;
import de.lanteno.vfs.FileNames;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.xml.XmlReader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds .lpmd files in .LP_Store folders whose media file no longer exists. It exports their
 * parsed metadata to one XML file and can then delete them.
 */
public class DanglingMetadataExportAction extends BaseAction {
    final Logger log = LoggerFactory.getLogger(DanglingMetadataExportAction.class);

    private final DescriptiveMetadataStore descriptorMapper;
    private final DanglingSearchFactory searchFactory;
    private final DescriptiveMetadataParser descriptiveParser;

    @Inject
    public DanglingMetadataExportAction(
            SwingApplication actionRegistry,
            NavigatorViewPart navigator,
            DescriptiveMetadataStore descriptorMapper,
            DanglingSearchFactory searchFactory) {
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getString("Actions.FindDanglingMetadata")}), navigator.getSelectionProvider(), actionRegistry);
        this.descriptorMapper = descriptorMapper;
        this.searchFactory = searchFactory;
        this.descriptiveParser = new DescriptiveMetadataParser(descriptorMapper);
    }

    @Override
    public void selectionChanged(MediaSelection oldValue, MediaSelection value) {
        updateEnabled(value);
    }

    private void updateEnabled(MediaSelection<TreePath> selection) {
        // Enabled only when the last component of the selected path holds a NavigatorNode.
        boolean enabled = selectedItem(selection) != null;
        this.setEnabled(enabled);
    }

    private NavigatorNode selectedItem(MediaSelection<TreePath> selection) {
        if (selection.isEmpty()) {
            return null;
        }
        // Assumes every tree path component is a DefaultMutableTreeNode. Any other node type
        // throws ClassCastException here.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selection.get().getLastPathComponent();
        Object userObject = selectedNode.getUserObject();
        if (!(userObject instanceof NavigatorNode)) {
            return null;
        }
        return (NavigatorNode) userObject;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = EventWindows.windowOf(e);

        // The selection is read again when the action runs, because the enabled state may be
        // stale.
        NavigatorNode item = selectedItem(selectionProvider.selection());
        if (item == null) {
            return;
        }

        ExportOptions options = (ExportOptions) searchFactory
                .newSearch()
                .withWindow(window)
                .withItem(item)
                .build()
                .showDialog();
        // A null dialog result ends the action before any search starts.
        if (options == null) {
            return;
        }

        // The search runs off the event thread. showError asserts the event thread, so this
        // handler depends on where AsyncRunner completes.
        AsyncRunner.supply(() -> {
                return findDanglingMetadata(window, item);
            })
                    .thenAccept(metadata -> {
                        promptForFile(window, item, options, metadata);
                    })
                    .exceptionally(ex -> {
                        log.error("Exception in dangling metadata export", ex);
                        showError(window);
                        return null;
                    });
    }

    private Map<FileItem, DescriptiveMetaData> findDanglingMetadata(@Nonnull Window window, @Nonnull NavigatorNode item) {
        // Must be called off the event thread. The progress dialog is closed in finally even when
        // collecting or parsing throws.
        LookAndFeelGuard.assertNotEventThread();
        ProgressDialog progress = new ProgressDialog(window, Resources.getString("FindDanglingMetadataDialog.SearchMetadataProgress.Title"));
        try {
            progress.setMessage(Resources.getString("FindDanglingMetadataDialog.SearchMetadataProgress.Collect.Message"));
            progress.show();
            // IO errors during the walk are logged, and whatever was collected up to that point is
            // still used.
            List<FileItem> items = collectMetadataItems(item);

            progress.setMessage(Resources.getString("FindDanglingMetadataDialog.SearchMetadataProgress.Filter.Message"));
            Map<FileItem, DescriptiveMetaData> danglingList = parseDanglingItems(items);
            return danglingList;
        } finally {
            progress.finish();
        }
    }

    private void promptForFile(@Nonnull Window window, @Nonnull NavigatorNode item, @Nonnull ExportOptions options, @Nonnull Map<FileItem, DescriptiveMetaData> metadata) {
        // With nothing found, the user gets a message and no save dialog is shown.
        if (metadata.isEmpty()) {
            JOptionPane.showMessageDialog(window, Resources.getString("FindDanglingMetadataDialog.Warning.NoDanglingMetadata.Message"),
                    Resources.getString("FindDanglingMetadataDialog.Warning.NoDanglingMetadata.Title"), 1);
            return;
        }

        // The default file name is the node name plus "-recovered-metadata", with an xml
        // extension.
        FileChoosers.chooseSaveFile(window,
                Resources.getString("FindDanglingMetadataDialog.FileDialog.Title"),
                item.getName() + "-recovered-metadata",
                "xml")
                .thenCompose(fileName -> {
                    return AsyncRunner.supply(() -> {
                            return exportToFile(window, options, metadata, fileName);
                        }
                    );
                })
                .thenAccept(deleted -> {
                    // true only when every dangling file is gone after deletion. A missing file, a
                    // failed write or deletion not being requested all give false.
                    log.debug("Dangling Metadata files have{} been deleted.", deleted ? "" : " not");
                })
                .exceptionally(ex -> {
                    log.error("Exception in dangling metadata export", ex);
                    showError(window);
                    return null;
                });
    }

    private boolean exportToFile(@Nonnull Window window, @Nonnull ExportOptions options, @Nonnull Map<FileItem, DescriptiveMetaData> metadata, File fileName) {
        LookAndFeelGuard.assertNotEventThread();
        // Without a target file nothing is written and nothing is deleted.
        if (fileName == null) {
            return false;
        }

        if (metadata.isEmpty()) {
            return false;
        }

        ProgressDialog progress2 = new ProgressDialog(window, Resources.getString("FindDanglingMetadataDialog.HandleMetadataProgress.Title"));
        try {
            progress2.setMessage(Resources.getString("FindDanglingMetadataDialog.HandleMetadataProgress.Prepare.Message"));
            progress2.show();
            Element root = buildExportElement(metadata.values());
            progress2.setMessage(Resources.getString("FindDanglingMetadataDialog.HandleMetadataProgress.Write.Message"));
            // Deletion only happens after a successful write, so metadata is never removed without
            // being exported.
            if (!writeXml(fileName, root)) {
                return false;
            }

            // Returns false when deletion was not chosen, even though the export succeeded.
            if (!options.deleteDisconnected()) {
                return false;
            }

            progress2.setMessage(Resources.getString("FindDanglingMetadataDialog.HandleMetadataProgress.Delete.Message"));
            return deleteDangling(metadata.keySet());

        } finally {
            progress2.finish();
        }
    }

    private List<FileItem> collectMetadataItems(NavigatorNode item) {
        ArrayList<FileItem> allItems = Lists.newArrayList();
        try {
            item.getFolder().walk(new DanglingItemCollector(this, allItems));
        } catch (IOException ioException) {
            log.error("Collecting metadata items failed.", ioException);
        }
        return allItems;
    }

    private Map<FileItem, DescriptiveMetaData> parseDanglingItems(Collection<FileItem> items) {
        // Uses a HashMap collector because Collectors.toMap rejects null values, and parse
        // failures map to null. Those entries are filtered out next, so unparsable files are never
        // exported or deleted.
        return items.stream()
                .filter(this::isDangling)
                .collect(HashMap::new, (map, item) -> map.put(item, parseMetadata(item)), HashMap::putAll)
                .entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(HashMap.Entry::getKey, HashMap.Entry::getValue));
    }

    /**
     * A file at <media folder>/.LP_Store/<name>.lpmd is dangling when <media folder>/<name without
     * its extension> does not exist. Items without two parent levels are logged and skipped.
     */
    private boolean isDangling(@Nonnull FileItem item) {
        Folder metadataFolder = item.getParent();
        if (metadataFolder == null) {
            log.error("Metadata item with no parent folder found {}", LogFormatter.describe((Object) item));
            return false;
        }
        Folder parentFolder = metadataFolder.getParent();
        if (parentFolder == null) {
            log.error("Metadata item with no media folder found {}", LogFormatter.describe((Object) item));
            return false;
        }
        String baseName = FileNames.stripExtension(item.getName());
        Folder psychicalMetadata = parentFolder.resolve(baseName);
        return !psychicalMetadata.exists();
    }

    private DescriptiveMetaData parseMetadata(FileItem item) {
        try {
            Document doc = XmlReader.read(item, "UTF-8", false);
            Element rootNode = doc.getRootElement();
            DescriptiveMetadataStore.setNamespace(rootNode, Namespace.NO_NAMESPACE);
            return descriptiveParser.parse(rootNode);
        } catch (IOException | JDOMException e) {
            // A parse error gives null, and parseDanglingItems then drops the item.
            log.error("Error parsing descriptive metadata from item {}.", LogFormatter.describe((Object) item), e);
            return null;
        }
    }

    private Element buildExportElement(Collection<DescriptiveMetaData> items) {
        LookAndFeelGuard.assertNotEventThread();
        // One child element per clip, all under a single root.
        return new Element("descriptive-metadata-export").addContent(
                items.stream()
                        .map(descriptorMapper::toElement)
                        .collect(Collectors.toList()));
    }

    private boolean writeXml(File fileName, Element root) {
        LookAndFeelGuard.assertNotEventThread();
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
            Writer bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            outp.output(root, bw);
        } catch (IOException ioException) {
            log.error("Could not create dangling metadata export file.", ioException);
            return false;
        }
        return true;
    }

    /**
     * A failed delete is logged and the loop moves on to the next item. Existence is checked again
     * afterwards, so any leftover file makes the result false.
     */
    private boolean deleteDangling(Collection<FileItem> danglingMetadata) {
        LookAndFeelGuard.assertNotEventThread();
        danglingMetadata.stream()
                .filter(FsNode::exists)
                .forEach((item) -> {
                    try {
                        log.debug("Deleting dangling metadata item {}", LogFormatter.describe((Object) item));
                        item.delete();
                    } catch (IOException ioException) {
                        log.error("Could not delete dangling metadata item {}.", LogFormatter.describe((Object) item), ioException);
                    }
                });
        return danglingMetadata.stream()
                .noneMatch(FsNode::exists);
    }

    private void showError(Window window) {
        // Must run on the event thread.
        LookAndFeelGuard.assertEventThread();
        JOptionPane.showMessageDialog(window, Resources.getString("FindDanglingMetadataDialog.Error.Message"),
                Resources.getString("FindDanglingMetadataDialog.Error.Title"), 0);
    }

    @Override
    public void changed(Object oldValue, Object value) {
        // Forwards the raw values from the listener to selectionChanged.
        selectionChanged((MediaSelection) oldValue, (MediaSelection) value);
    }
}
