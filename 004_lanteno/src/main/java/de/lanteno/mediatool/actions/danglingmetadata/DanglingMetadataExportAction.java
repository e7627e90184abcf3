/*
 * Finds metadata files whose media file no longer exists below the selected navigator node. It
 * exports them into one XML file and can optionally delete them. The action is enabled only while
 * the first selected tree path ends in a ViewNode. When run, it first shows the options dialog
 * through DanglingSearchFactory. It then collects and filters the metadata off the event thread,
 * asks for a target file, and writes the export. Deletion happens only after a successful write.
 * Failures in either stage are logged and reported with an error dialog.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataXml;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.xml.XmlDocuments;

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

public class DanglingMetadataExportAction extends SelectionBoundAction<TreePath> {
    /**
     * Package-private so DanglingItemCollector can log through it.
     */
    final Logger log = LoggerFactory.getLogger(DanglingMetadataExportAction.class);

    private final DescriptiveMetadataStore descriptorMapper;
    private final DanglingSearchFactory searchFactory;
    private final DescriptiveMetadataXml descriptiveParser;

    @Inject
    public DanglingMetadataExportAction(
            SwingApplication actionRegistry,
            Navigator navigator,
            DescriptiveMetadataStore descriptorMapper,
            DanglingSearchFactory searchFactory) {
        // Label is the "find dangling metadata" text passed through the ellipsis template; the
        // navigator's selection model drives enabling.
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getText("Actions.FindDanglingMetadata")}), navigator.getSelectionModel(), actionRegistry);
        this.descriptorMapper = descriptorMapper;
        this.searchFactory = searchFactory;
        // The parser and buildExportElement share the same store, so parsing and export use one
        // mapping.
        this.descriptiveParser = new DescriptiveMetadataXml(descriptorMapper);
    }

    @Override
    public void onSelectionChanged(Sequence<TreePath> oldValue, Sequence<TreePath> value) {
        updateEnabled(value);
    }

    private void updateEnabled(Sequence<TreePath> selection) {
        // Uses the same test as actionPerformed, so the action is never enabled for a selection it
        // would then ignore.
        boolean enabled = selectedItem(selection) != null;
        this.setEnabled(enabled);
    }

    /**
     * Only the first selected path counts; an empty selection or a user object that is not a
     * ViewNode yields null.
     */
    private ViewNode selectedItem(Sequence<TreePath> selection) {
        if (selection.isEmpty()) {
            return null;
        }
        // Assumes every path component is a DefaultMutableTreeNode; any other node type fails this
        // cast.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selection.first().getLastPathComponent();
        Object userObject = selectedNode.getUserObject();
        if (!(userObject instanceof ViewNode)) {
            return null;
        }
        return (ViewNode) userObject;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = EventWindows.windowOf(e);

        ViewNode item = selectedItem(model.selection());
        // Guards against the selection changing between enabling and invocation.
        if (item == null) {
            return;
        }

        ExportOptions options = searchFactory
                .newSearch()
                .withWindow(window)
                .withItem(item)
                .create()
                .showForResult();
        // A null result means the options dialog was cancelled, so nothing is searched.
        if (options == null) {
            return;
        }

        // The slow search runs off the event thread. The file prompt follows only on success, and
        // any exception from the search or the prompt chain ends in the error dialog.
        AsyncTasks.runAsync(() -> {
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

    private Map<RegularFile, DescriptiveMetaData> findDanglingMetadata(@Nonnull Window window, @Nonnull ViewNode item) {
        // The progress dialog and the file-system walk must not run on the event thread.
        ThreadChecks.assertNotEventDispatchThread();
        ProgressDialog progress = new ProgressDialog(window, Resources.getText("FindDanglingMetadataDialog.SearchMetadataProgress.Title"));
        try {
            progress.setText(Resources.getText("FindDanglingMetadataDialog.SearchMetadataProgress.Collect.Message"));
            // Both phases show in one progress dialog, with the message switched between
            // collecting and filtering.
            progress.show();
            List<RegularFile> items = collectMetadataItems(item);

            progress.setText(Resources.getText("FindDanglingMetadataDialog.SearchMetadataProgress.Filter.Message"));
            return parseDanglingItems(items);
        } finally {
            // finish runs in finally, so the progress dialog closes even if collecting or parsing
            // throws.
            progress.finish();
        }
    }

    private void promptForFile(@Nonnull Window window, @Nonnull ViewNode item, @Nonnull ExportOptions options, @Nonnull Map<RegularFile, DescriptiveMetaData> metadata) {
        // No export file is offered when nothing dangling was found; the user only sees an
        // information message.
        if (metadata.isEmpty()) {
            JOptionPane.showMessageDialog(window, Resources.getText("FindDanglingMetadataDialog.Warning.NoDanglingMetadata.Message"),
                    Resources.getText("FindDanglingMetadataDialog.Warning.NoDanglingMetadata.Title"), 1);
            return;
        }

        // The default file name is the node name plus "-recovered-metadata", with an xml
        // extension. A cancelled save dialog gives a null file, which exportToFile ignores.
        FileDialogs.chooseFile(window,
                Resources.getText("FindDanglingMetadataDialog.FileDialog.Title"),
                item.getName() + "-recovered-metadata",
                "xml")
                .exceptionally(cancelled -> null)
                .thenCompose(fileName -> {
                    return AsyncTasks.runAsync(() -> {
                            return exportToFile(window, options, metadata, fileName);
                        }
                    );
                })
                .thenAccept(deleted -> {
                    // deleted is true only when the delete option was on, the write succeeded and
                    // no dangling file remains.
                    log.debug("Dangling Metadata files have{} been deleted.", deleted ? "" : " not");
                })
                .exceptionally(ex -> {
                    log.error("Exception in dangling metadata export", ex);
                    showError(window);
                    return null;
                });
    }

    private boolean exportToFile(@Nonnull Window window, @Nonnull ExportOptions options, @Nonnull Map<RegularFile, DescriptiveMetaData> metadata, File fileName) {
        ThreadChecks.assertNotEventDispatchThread();
        // Null means the save dialog was cancelled; nothing is written or deleted.
        if (fileName == null) {
            return false;
        }

        // Repeats the empty check for callers other than promptForFile.
        if (metadata.isEmpty()) {
            return false;
        }

        ProgressDialog progress2 = new ProgressDialog(window, Resources.getText("FindDanglingMetadataDialog.HandleMetadataProgress.Title"));
        try {
            progress2.setText(Resources.getText("FindDanglingMetadataDialog.HandleMetadataProgress.Prepare.Message"));
            progress2.show();
            Element root = buildExportElement(metadata.values());
            progress2.setText(Resources.getText("FindDanglingMetadataDialog.HandleMetadataProgress.Write.Message"));
            // A failed write returns before deletion, so metadata is never deleted without an
            // export file.
            if (!writeXml(fileName, root)) {
                return false;
            }

            // With deletion off, false is returned even though the export succeeded.
            if (!options.deleteDisconnected()) {
                return false;
            }

            progress2.setText(Resources.getText("FindDanglingMetadataDialog.HandleMetadataProgress.Delete.Message"));
            return deleteDangling(metadata.keySet());

        } finally {
            progress2.finish();
        }
    }

    private List<RegularFile> collectMetadataItems(ViewNode item) {
        ArrayList<RegularFile> allItems = Lists.newArrayList();
        try {
            // A runtime failure mid-walk is logged and the items gathered so far are still
            // returned.
            item.getInfo().accept(new DanglingItemCollector(this, allItems));
        } catch (RuntimeException ioException) {
            log.error("Collecting metadata items failed.", ioException);
        }
        return allItems;
    }

    private Map<RegularFile, DescriptiveMetaData> parseDanglingItems(Collection<RegularFile> items) {
        // Parsing happens in a mutable HashMap first because it accepts null values. Files that
        // failed to parse are then dropped before Collectors.toMap, which rejects nulls. As a
        // result, unparseable files are neither exported nor deleted.
        return items.stream()
                .filter(this::isDangling)
                .collect(HashMap<RegularFile, DescriptiveMetaData>::new, (map, item) -> map.put(item, parseMetadata(item)), HashMap::putAll)
                .entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(HashMap.Entry::getKey, HashMap.Entry::getValue));
    }

    /**
     * A metadata file sits in a store folder, and its media file is expected one level up, in the
     * grandparent folder. That folder is searched for the metadata name with its extension removed
     * by FileUtils.removeExtension. If no such entry exists, the file is dangling. Files without a
     * parent or grandparent are logged and treated as not dangling.
     */
    private boolean isDangling(@Nonnull RegularFile item) {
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
        String baseName = FileUtils.removeExtension(item.getName());
        FsNode psychicalMetadata = parentFolder.resolveEntry(baseName);
        return !psychicalMetadata.exists();
    }

    private DescriptiveMetaData parseMetadata(RegularFile item) {
        try {
            // The document is read as UTF-8.
            Document doc = XmlDocuments.parseFile(item, "UTF-8", false);
            Element rootNode = doc.getRootElement();
            // Every element is moved to no namespace before parsing, so namespaced and plain files
            // reach the parser in the same form.
            DescriptiveMetadataStore.setNamespaceRecursive(rootNode, Namespace.NO_NAMESPACE);
            return descriptiveParser.parseMetadata(rootNode);
        } catch (IOException | JDOMException e) {
            log.error("Error parsing descriptive metadata from item {}.", LogFormatter.describe((Object) item), e);
            // Null marks an unreadable file; parseDanglingItems filters it out.
            return null;
        }
    }

    private Element buildExportElement(Collection<DescriptiveMetaData> items) {
        ThreadChecks.assertNotEventDispatchThread();
        // All parsed entries become children of one descriptive-metadata-export root, in the order
        // of the map's values.
        return new Element("descriptive-metadata-export").addContent(
                items.stream()
                        .map(descriptorMapper::toElement)
                        .collect(Collectors.toList()));
    }

    private boolean writeXml(File fileName, Element root) {
        ThreadChecks.assertNotEventDispatchThread();
        // try-with-resources closes the output stream even when output fails; an IOException
        // becomes false and stops any deletion.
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

    private boolean deleteDangling(Collection<RegularFile> danglingMetadata) {
        ThreadChecks.assertNotEventDispatchThread();
        // Files that are already gone are skipped. A failed delete is logged and does not stop the
        // others.
        danglingMetadata.stream()
                .filter(FsNode::exists)
                .forEach((item) -> {
                    try {
                        log.debug("Deleting dangling metadata item {}", LogFormatter.describe((Object) item));
                        item.delete();
                    } catch (RuntimeException ioException) {
                        log.error("Could not delete dangling metadata item {}.", LogFormatter.describe((Object) item), ioException);
                    }
                });
        // Files that could not be deleted make the result false.
        return danglingMetadata.stream()
                .noneMatch(FsNode::exists);
    }

    private void showError(Window window) {
        // Asserts the event thread, as the dialog must be shown there.
        ThreadChecks.assertEventDispatchThread();
        JOptionPane.showMessageDialog(window, Resources.getText("FindDanglingMetadataDialog.Error.Message"),
                Resources.getText("FindDanglingMetadataDialog.Error.Title"), 0);
    }

    @Override
    public void changed(Object oldValue, Object value) {
        // Forwards the raw values from the listener to onSelectionChanged.
        onSelectionChanged((Sequence) oldValue, (Sequence) value);
    }
}
