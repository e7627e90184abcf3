/*
 * Decides whether a drag over its component may be dropped, and performs drops and pastes of files
 * or metadata XML. canImport resolves the target through the subclass hooks and caches its verdict
 * in dragState and importAllowed. Repeated calls with the same target and user action then skip
 * the full check, and every DropTargetListener callback except dragOver clears that cache.
 * importData sends folders dropped on the workspace root to new volume providers and parses
 * metadata XML, from text or a single file, into the import action. Other file lists go, after
 * validation and an optional confirmation, to a FileCopier started on a later event.
 */
package de.lanteno.mediatool.dnd;

import com.google.common.collect.Lists;

import de.lanteno.app.context.ActionContext;
import de.lanteno.app.context.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.context.ActionTarget;
import de.lanteno.app.events.EventBus;
import de.lanteno.app.features.FeatureChecker;
import de.lanteno.base.LineSeparators;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.mm.FileCopier;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.MountPoint;
import de.lanteno.media.components.mm.VolumeKind;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.mountmanager.osx.MacTrashingVolume;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.FilterSelections;
import de.lanteno.mediatool.importmetadata.ImportAction;
import de.lanteno.mediatool.navigator.PlaceRoot;
import de.lanteno.process.Platform;
import de.lanteno.resource.ResourceChecks;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

import de.lanteno.resource.file.IndexStore;
import de.lanteno.resource.file.VolumeProvider;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.settings.SettingsStore;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.dialog.ButtonType;
import javax.swing.JOptionPane;
import de.lanteno.xml.XmlParser;

import java.awt.Component;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import lombok.SneakyThrows;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfer handler that imports dropped or pasted files and metadata documents into folders or the workspace.
 */
abstract public class DropImportHandler extends BaseTransferHandler implements DropTargetListener {

    final private Logger log = LoggerFactory.getLogger(getClass());

    final private SwingApplication context;
    
    final private MediaInfoProvider mountPoints;
    final private FeatureChecker fileTypes;
    final private IndexControl volumeManager;
    final private CustomConfigLoader preferences;
    final private MetaDataCache indexer;
    final private TaskScheduler scheduler;
    final private EventBus eventBus;
    final private SettingsStore settingsStore;
    
    /**
     * Cache of the last evaluated drag. Null forces canImport to run the full check.
     */
    private DragState dragState = null;

    /**
     * Verdict of the last full check, returned unchanged while dragState still matches.
     */
    private boolean importAllowed = false;

    public DropImportHandler(final SwingApplication context, final MediaInfoProvider mountPoints, final FeatureChecker fileTypes, final IndexControl volumeManager, final CustomConfigLoader preferences,
        MetaDataCache indexer, final DescriptiveMetadataStore session, final TaskScheduler scheduler, final EventBus eventBus, final SettingsStore settingsStore) {
        super(context, volumeManager, preferences, indexer, session);

        this.context = context;
        this.mountPoints = mountPoints;
        this.fileTypes = fileTypes;
        this.volumeManager = volumeManager;
        this.preferences = preferences;
        this.indexer = indexer;

        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.settingsStore = settingsStore;
    }

    /**
     * The component that must receive the drag. Its window also parents every dialog opened here.
     */
    abstract protected Component getDropComponent();

    /**
     * Maps the drop location to a target object. A null target makes both canImport and importData
     * refuse.
     */
    abstract protected Object resolveTarget(final TransferSupport support);

    /**
     * Target used for paste, where there is no drop location. importData always passes null as the
     * selection.
     */
    abstract protected Object resolveDefaultTarget(Object selection);

    /**
     * Maps a target that is not a PlaceRoot to its folder. checkDrop treats null as a refusal.
     */
    abstract protected Folder getFolder(Object target);

    @Override
    public boolean canImport(final TransferHandler.TransferSupport support) {        
        // The source must offer copy or move. TransferHandler.COPY is 1 and MOVE is 2, so each
        // masked value equals its constant only when that bit is set. A source offering only LINK
        // yields 0 for both and is refused.
        if (!(1 == (support.getSourceDropActions() & TransferHandler.COPY) || 2 == (support.getSourceDropActions() & TransferHandler.MOVE))) {
            return false;
        }


        // Only support from the drop component or one of its descendants is accepted. Any other
        // component also clears the cache.
        if (support.getComponent() != this.getDropComponent()
            && !SwingUtilities.isDescendingFrom(support.getComponent(), this.getDropComponent())) {
            this.dragState = null;
            log.warn("can't import. invalid component {}", support.getComponent());
            return false;
        }

        Object target = resolveTarget(support);

        if (null == target) {
            this.dragState = null;
            return false;
        }

        // Targets are compared by identity with the cached one, so resolveTarget must return the
        // same object for the same place to benefit from the cache.
        final DragState newState = new DragState(target, support.getDropAction(), support.getUserDropAction());

        // user or target changed. Check again...
        if (this.dragState == null || this.dragState.target != newState.target || this.dragState.userAction != support.getUserDropAction()) {
            // When the target or user action changed, the old drop action is carried over. The
            // full check below then recomputes it for file lists and keeps it for text.
            if (this.dragState != null) {
                newState.dropAction = dragState.dropAction;
            }
            this.dragState = newState;
        } else {
            // Same target and user action: the cached action is reused, but the drop is refused if
            // the source no longer offers it. For example, a cached MOVE (2) masked with a
            // copy-only source (1) gives 0.
            if (0 == (this.dragState.dropAction & support.getSourceDropActions())) {
                log.debug("cant import. cached.");
                return false;
            }

            // Tells Swing which of the offered actions this drop will perform.
            support.setDropAction(this.dragState.dropAction);

            return this.importAllowed;
        }


        // selectBestTextFlavor returns null when no offered flavor is text.
        final DataFlavor flavor = DataFlavor.selectBestTextFlavor(support.getDataFlavors());
        
        // Without a file list or any text flavor there is nothing to import, and the cache is
        // dropped.
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && flavor == null) {
            this.dragState = null;
            log.warn("cant import. file and text flavors unsupported");
            this.importAllowed = false;
            return this.importAllowed;
        }

        // Text alone is accepted here. Whether it parses as XML is decided only in importData.
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // can import text only data
            this.importAllowed = true;
        } else {
            try {
                // checkDrop both returns the verdict and writes the chosen action into
                // dragState.dropAction. That action is then matched against what the source
                // offers.
                this.importAllowed = checkDrop(this.dragState, support);
                if (0 == (this.dragState.dropAction & support.getSourceDropActions())) {
                    log.debug("cant import. source supports no drop action");
                    return false;
                }
                support.setDropAction(this.dragState.dropAction);
            } catch (InvalidDnDOperationException e) {
                log.debug("dnd exception. ignored...", e);
                this.importAllowed = true;
            } catch (Exception e) {
                log.warn("Can't import", e);
                this.importAllowed = false;
            }
        }
        return this.importAllowed;
    }

    /**
     * Checks the dropped files against state.target and sets state.dropAction. Place roots get
     * LINK; for folders the action is COPY as soon as a file lies on another mount point than the
     * target, and the user's action when every file shares the target's mount. Files after the
     * first one on a foreign mount are not examined.
     */
    private boolean checkDrop(final DragState state, final TransferSupport support) {
        if (state.target instanceof PlaceRoot) {
            // LINK is set before any check, so it stays in the cache even when the drop is
            // refused.
            state.dropAction = DnDConstants.ACTION_LINK;

            // the workspace only accepts folders
            final List<File> fileList = this.getDroppedFiles(support);

            // Drive-letter mapping is checked before the target, so unmapped Windows paths are
            // refused for every root.
            if (this.hasUnmappedFolders(fileList)) {
                return false;
            }

            // Of all place roots, only WORKSPACE accepts drops, and only when every dropped item
            // is a directory.
            if (state.target != PlaceRoot.WORKSPACE) {
                // forbidden
                log.debug("denying import on category {}", state.target);
                return false;
            }
            return this.areAllDirectories(fileList);
        }

        final Folder targetLoc = this.getFolder(state.target);
        if (targetLoc == null) {
            log.warn("cant import. targetFolder null");
            return false;
        }

        // A read-only folder refuses the drop during the drag. importData repeats the check to
        // report a message.
        if (!targetLoc.isWritable()) {
            log.debug("cant import. targetFolder read only");
            return false;
        }
        
        // The location must also be a FsNode. Otherwise the cast fails and canImport
        // refuses the drop.
        final MountPoint targetMount = mountPoints.getMountPoint((FsNode) targetLoc);
        
        if (targetMount == null) {
            log.warn("cant import. no mountpoint found");
            return false;
        }

        List<File> files = this.getDroppedFiles(support);
        log.debug("files {}", files);

        // Refuses Windows paths without a drive letter. This check runs before the null test
        // below, but it handles null itself.
        if (this.hasUnmappedFolders(files)) {
            return false;
        }
        
        if (files == null) {
            // With no file list there is nothing to compare, so the user's action is taken as is.
            state.dropAction = support.getUserDropAction();
            return true;
        }

        for (File file: files) {
            final MountPoint sourceMount;


            try {
                // Any failure to find a source's mount point refuses the whole drop.
                sourceMount = mountPoints.getMountPointForFile(file);
            } catch (Exception e) {
                return false;
            }

            
            // Crossing mount points forces COPY, whatever the user asked for.
            if (!targetMount.equals(sourceMount)) {
                state.dropAction = DnDConstants.ACTION_COPY;
                return true;
            }
            // Same mount: the drop is refused when the target is the file itself, when it is the
            // file's current parent (a copy or move onto the same place), or when it lies inside a
            // dropped folder.
            File targetFile = IndexStore.toFile(targetLoc);

            if (targetFile.equals(file)) {
                log.debug("cant import. target == source");
                return false;
            }

            if (targetFile.equals(file.getParentFile())) {
                log.debug("cant import. target == source.parent");
                return false;
            }

            if (file.isDirectory() && IndexStore.isAncestor(file, targetFile)) {
                log.debug("cant import. target is subfolder of source");
                return false;
            }
        }

        // Every file shares the target's mount, so the user's chosen action is kept.
        state.dropAction = support.getUserDropAction();
        return true;
    }

    /**
     * Exposes the cached verdict to subclasses.
     */
    protected boolean isImportAllowed() {
        return this.importAllowed;
    }

    /**
     * If no files but a text flavor were dropped, attempt to parse the dropped text to a document.
     * If a single file was dropped, attempt to parse it if it is of a metadata file type.
     * @param support
     * @param files
     * @return An xml document from text or file, or null
     */
    private Document readDroppedDocument(final TransferHandler.TransferSupport support, @Nonnull final List<File> files) {
        final DataFlavor flavor = DataFlavor.selectBestTextFlavor(support.getDataFlavors());
        // Text dropped
        if (files.isEmpty() && flavor != null) {
            try (Reader readerForText = flavor.getReaderForText(support.getTransferable())) {
                // The second argument to XmlParser.parse is false here and for files alike.
                return XmlParser.parse(readerForText, false);
            } catch (UnsupportedFlavorException | IOException e) {
                log.debug("Cannot get reader for text flavor {}.", flavor.getHumanPresentableName(), e);
                return null;
            } catch (JDOMException e) {
                log.debug("Cannot parse dropped text to document.", e);
                return null;
            } 
        } 
        // single file dropped
        else if (files.size() == 1) {
            File file = files.get(0);
            // Only a single file whose extension matches a metadata type is read. Other single
            // files and lists of two or more files yield null.
            if (de.lanteno.mediatool.importmetadata.FileTypeMatcher.isMetadataFile(fileTypes, IndexStore.getExtension(file.getName()))) {
                // InputStreamReader without a charset decodes with the platform default encoding.
                try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
                    return XmlParser.parse(reader, false);
                } catch (IOException e) {
                    log.debug("Cannot get reader for file {}.", LogFormatter.describe(file), e);
                    return null;
                } catch (JDOMException e) {
                    log.debug("Cannot parse dropped xml file to document {}.", LogFormatter.describe(file), e);
                    return null;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Performs the drop or paste. False means a refusal detected here; true means the work was
     * done, scheduled, or failed with an error already shown, because the copy itself runs on a
     * later event.
     */
    @Override
    public boolean importData(final TransferHandler.TransferSupport support) {
        final DataFlavor flavor = DataFlavor.selectBestTextFlavor(support.getDataFlavors());
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && flavor == null) {
            return false;
        }

        // A paste always copies. A drop uses the action Swing settled on during canImport.
        int action = DnDConstants.ACTION_COPY;

        try {
            Object target = null;

            if (support.isDrop()) {
                target = this.resolveTarget(support);
                action = support.getDropAction();
            } else {
                // paste...
                target = this.resolveDefaultTarget(target);
            }

            if (target == null) {
                log.warn("unable to import data. No target. isDrop=" + support.isDrop());
                return false;
            }

            // Starts empty, so a null file list becomes an empty list for the steps below.
            List<File> files = Lists.newArrayList();
            final List<File> droppedList = this.getDroppedFiles(support);

            if (droppedList != null) {
                files.addAll(droppedList);
            }

            log.debug("importing {} into {}", files, target);

            if (target instanceof PlaceRoot) {
                if (target == PlaceRoot.WORKSPACE) {
                    // Each dropped folder becomes a workspace volume. Plain files are logged and
                    // skipped, yet the method still returns true.
                    for (final File dropped: files) {
                        if (dropped.isDirectory()) {
                            log.debug("processing folder " + dropped.getName());
                            // workspace import
                            final VolumeProvider provider;
                            
                            // On macOS the provider is a trashing volume. On Windows, a folder on
                            // a network drive is named after its mount point; elsewhere it is a
                            // plain folder volume.
                            if (Platform.isMac()) {
                                provider = MacTrashingVolume.create(dropped);
                            } else {
                                if (Platform.isWindows() && mountPoints.getDriveInfo(dropped).isNetworkDrive()) {
                                    provider = VolumeProvider.forNamedFolder(dropped, mountPoints.getMountPointForFile(dropped).getName());
                                } else {
                                    provider = VolumeProvider.forFolder(dropped);
                                    
                                }
                            }
                            log.debug("adding volume provider for folder " + dropped.getName());
                            volumeManager.addVolumeProvider(provider, VolumeKind.WORKSPACE);
                        } else {
                            log.error("unable to drop " + dropped + ". Ignored.");
                        }
                    }
                } else {
                    log.warn("forbidden to import data into category " + target);
                    return false;
                }

                return true;
            } else {
                final Folder loc = this.getFolder(target);

                // A folder that no longer exists on disk is reported, removed from the index, and
                // the drop is refused.
                if (!loc.exists()) {
                    log.warn("target folder does not exist, removing resource from index");
                    ErrorDialogs.confirmOverwrite(context, SwingUtilities.getWindowAncestor(this.getDropComponent()), Collections.singleton(loc), false);
                    this.volumeManager.removeFromIndex(Collections.singleton(loc));
                    return false;
                }
                
                
                // The document is read before the writability check, so a read-only target can
                // report an import error rather than a copy error.
                final Document metaDataDoc = this.readDroppedDocument(support, files);
                

                log.debug("metadataDocument {}", metaDataDoc);
                
                // copy / move
                if (!loc.isWritable()) {
                    // A read-only target is named by its volume's display name when it is the
                    // volume root. The message then depends on whether files or a metadata
                    // document were dropped; nothing is imported in either case.
                    String dropTargetName = loc.getName();
                    if (loc.equals(loc.getVolume().getRootEntry())) {
                        dropTargetName = loc.getVolume().getDisplayName();
                    }
                    if (!files.isEmpty()) {
                        // Any action other than COPY is reported as a move.
                        String actionName = (action == DnDConstants.ACTION_COPY) ? Resources.getString("Copied") : Resources.getString("Moved");
                        // Several files are named by the plural word, a single file by its quoted
                        // name.
                        String entityName = (files.size() > 1) ? Resources.getString("Items") : Resources.getString("Item") + " \"" + files.get(0).getName() + "\"";
                        this.showCopyError(String.format(Resources.getString("Navigator.CopyErrorDialog.Errors.NotWritable"),
                            entityName, actionName, dropTargetName));
                         
                        return false;
                    } else if (metaDataDoc != null) {
                        this.showCopyError(Resources.formatText("Navigator.ImportErrorDialog.Errors.NotWritable", dropTargetName));
                    } 
                    
                    return false;
                } 
                
                // A metadata document takes precedence over copying, so a dropped metadata file is
                // imported, not copied.
                if (metaDataDoc != null) {
                    // Show import dialog
                    @SuppressWarnings("unchecked") final ActionContext<List<?>> ctx = new ActionContext<>();
                    // The import action receives the target through its action context and the
                    // document through a binding. It runs at once, with the drop component as the
                    // event source.
                    ctx.addTarget(new ActionTarget(target));
                    
                    context.getActionFactory().withBindings(configurer -> {
                        configurer.bind((Class<? super ActionDataSource<List<?>>>) ActionDataSource.class, () -> ctx);
                        configurer.bind(Document.class, () -> metaDataDoc);
                    }).create(ImportAction.class).actionPerformed(new ActionEvent(this.getDropComponent(), ActionEvent.ACTION_PERFORMED, null));

                    return true;
                }


                String errorText = Resources.getString("Navigator.CopyErrorDialog.ErrorText.Moved");
                if (DnDConstants.ACTION_COPY == action) {
                    errorText = Resources.getString("Navigator.CopyErrorDialog.ErrorText.Copied");
                }

                // Used below to pick out only index entries for the file that share the target's
                // FolderKey.
                final FolderKey targetKey = loc.getProperty(FolderKey.class);

                // file list
                for (File file : files) {

                    // For file-based targets the disk paths are checked: a folder may not go into
                    // its own subtree, and a drop onto the file's current parent is refused
                    // without a message.
                    if (ResourceChecks.isFileBased(loc)) {
                    	File targetFile = IndexStore.toFile(loc);

	                    if (file.isDirectory() && IndexStore.isAncestor(file, targetFile)) {
	                        this.showCopyError(
	                            String.format(Resources.getString("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"),
	                                file.getName(), errorText));
	                        return false;
	                    }
	
	                    // copy / move to own parent. ignore
	                    if (file.getParentFile() != null && file.getParentFile().equals(targetFile)) {
	                    	log.debug("denying import. file dropped on parent");
	                        return false;
	                    }
                    }

                    // copy / move to own folder. ignore
                    for (FsNode copyEntry : this.volumeManager.findEntries(file)) {
                        // Index entries for the same file are compared by path when they share the
                        // target's FolderKey. An equal path is refused silently; an entry path
                        // above the target is refused with an error naming it, or the volume's
                        // display name for a root entry.
                        if (targetKey.equals(copyEntry.getProperty(FolderKey.class))) {
                            FsPath targetPath = loc.getPath();
                            FsPath copyPath = copyEntry.getPath();
                            if (copyPath.equals(targetPath)) {
                                log.warn("denying import. source==target");
                                return false;
                            }
                            if (copyPath.isAncestorOf(targetPath)) {
                                String dropTargetName = copyPath.toString();
                                if (copyEntry.equals(copyEntry.getVolume().getRootEntry())) {
                                    dropTargetName = loc.getVolume().getDisplayName();
                                }
                                this.showCopyError(String.format(Resources.getString("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"), dropTargetName, errorText));
                                return false;
                            }
                        }
                    }
                }


                boolean copy = (DnDConstants.ACTION_COPY == action);
                
                // check for non existing files
                if (files.stream().anyMatch((f) -> !f.exists())) {
                    log.warn("selection containing non existing files");
                    // All missing files are collected and reported together, then the whole drop
                    // is refused.
                    HashSet<File> missingLocations = files.stream()
                    	.filter((f) -> !f.exists())
                    	.collect(Collectors.toCollection(HashSet::new));
                    
                    ErrorDialogs.confirmOverwrite(context, SwingUtilities.getWindowAncestor(this.getDropComponent()), missingLocations);
                    return false;
                }
                
                final int fAction = action;
                // Runs after importData has returned, so neither the confirmation nor the copy
                // affects its result. A paste skips confirmation and starts copying directly.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    if (!support.isDrop() || this.confirmCopyMove(SwingUtilities.getWindowAncestor(this.getDropComponent()), files, loc, fAction)) {
                        try {
                            // The copier receives a CopyDialogFactory for per-file questions and a
                            // callback that selects the copied results in the browse view.
                            FileCopier copier = new FileCopier(
                                this.scheduler,
                                this.volumeManager,
                                this.eventBus,
                                this.indexer,
                                this.settingsStore,
                                this.preferences,
                                new CopyDialogFactory(this),
                                copyResults -> FilterSelections.selectResults(context.getService(BrowseViewPartState.class), copyResults));

                            copier.start(files, loc, copy);
                        } catch (IOException e) {
                            // Only IOException from the copier is handled here. The outer catch
                            // does not cover this deferred code.
                            ErrorDialogs.showError(context, SwingUtilities.getWindowAncestor(this.getDropComponent()), e);
                        }
                    }                    
                });
            }
        } catch (final Exception e) {
            // Unexpected failures are shown to the user, and the method still returns true.
            ErrorDialogs.showError(context, SwingUtilities.getWindowAncestor(this.getDropComponent()), e);
        }

        return true;
    }

    @Override
    public void dragEnter(final DropTargetDragEvent event) {
        // Each listener callback except dragOver clears the cache, so the next canImport runs the
        // full check for the new drag, action or drop.
        dragState = null;
    }

    @Override
    public void dragOver(final DropTargetDragEvent event) {
    }

    @Override
    public void dropActionChanged(final DropTargetDragEvent event) {
        dragState = null;
    }

    @Override
    public void dragExit(final DropTargetEvent event) {
        dragState = null;
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        dragState = null;
    }

    @Nullable
    @SneakyThrows
    protected List<File> getDroppedFiles(final TransferHandler.TransferSupport support) {
        // Without a file-list flavor, an empty list is returned.
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return Collections.emptyList();
        }

        // @SneakyThrows lets UnsupportedFlavorException and IOException escape unchecked. The
        // callers' catch blocks for Exception handle them.
        @SuppressWarnings({ "unchecked" })
        final List<File> fileList = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        return fileList;
    }

    private boolean areAllDirectories(final List<File> files) {
        // A null list counts as all directories.
        if (null == files) {
            return true;
        }

        for (final File file : files) {
            if (!file.isDirectory()) {
                log.debug("denying, no directory {}", file);
                return false;
            }
        }
        return true;
    }


    private boolean hasUnmappedFolders(final List<File> files) {
        // On Windows, any path whose prefix is not a drive letter marks the drop as unmapped. For
        // example, the UNC path \\server\share\x has the prefix \\server\, while C:\x has C:\ and
        // passes. Other platforms never report unmapped folders.
        if (Platform.isWindows() && files != null && files.stream().anyMatch(file -> !FilenameUtils.getPrefix(file.getPath()).matches("^[a-zA-Z]:.*"))) {
            log.debug("Drag operation contains folders without drive letter assignment and will be ignored");
            return true;
        }
        return false;
    }

    private void showCopyError(final String text) {
        // The error dialog has only an OK button and is parented to the drop component's window.
        final CopyErrorDialog dialog = new CopyErrorDialog(this, SwingUtilities.getWindowAncestor(this.getDropComponent()),
            Resources.getString("Navigator.CopyErrorDialog.Title"),
            new ButtonType[] { ButtonType.OK_BUTTON }, text);
        dialog.open();
    }

    /**
     * Asks the user to confirm the copy or move, if confirmation is required.
     * @param fileList
     * @param targetLoc
     */
    private boolean confirmCopyMove(final Window parent, final List<File> fileList, final Folder targetLoc, int action) {        
        LookAndFeelGuard.check();
        // An empty list refuses the copy, which also protects createConfirmPanel's
        // fileList.get(0).
        if (fileList.isEmpty()) {
            log.warn("Empty file list in drop operation to {}", LogFormatter.describe(targetLoc));

            return false;
        }

        // The dialog appears only while the setting is on. showConfirmDialog returns 0 (OK_OPTION)
        // for OK; any other answer, including closing the dialog, refuses.
        if (this.preferences.getSettings().getBoolean("requireCopyMoveConfirmation")) { 
            if (0 != JOptionPane.showConfirmDialog(parent, this.createConfirmPanel(fileList, targetLoc, action),
                LineSeparators.normalize(String.format(Resources.getString("Navigator.Copier.Confirm.Title"),
                    (action == DnDConstants.ACTION_COPY) ? Resources.getString("Navigator.Copier.Confirm.Copy") : Resources.getString("Navigator.Copier.Confirm.Move"))), JOptionPane.OK_CANCEL_OPTION)) {

                return false;
            }
        }
        return true;
    }

    private JPanel createConfirmPanel(final List<File> fileList, final Folder targetLoc, final int action) {
        final JPanel panel = new JPanel();
        panel.setLayout(new MigLayout());
        String actionStr = Resources.getString("Navigator.Copier.Confirm.Copy");
        // Only MOVE is labelled as a move here; any other action reads as copy.
        if (action == DnDConstants.ACTION_MOVE) {
            actionStr = Resources.getString("Navigator.Copier.Confirm.Move");
        }
        String dropName = targetLoc.getName();
        // At the volume root the target is named by the volume's display name, not the folder
        // name.
        if (FsPath.ROOT.equals(targetLoc.getPath())) {
            dropName = targetLoc.getVolume().getDisplayName();
        }
        panel.add(new JLabel(Resources.formatText("Navigator.Copier.Confirm.CopyOrMove.Message", actionStr, fileList.size(), fileList.get(0).getName(), dropName)), "wrap");

        final JCheckBox box = new JCheckBox(Resources.getString("Navigator.Copier.Confirm.DoNotAskAgain"));
        // Ticking the box stores the inverted setting at once, before OK or Cancel is pressed, so
        // it applies even if this copy is cancelled.
        box.addItemListener(event -> this.preferences.getSettings().putBoolean("requireCopyMoveConfirmation", !box.isSelected()));
        panel.add(box, "gaptop 30");

        return panel;
    }
}
