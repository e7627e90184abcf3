/*
 * Handles drag-and-drop and paste of files or XML text onto the navigator, with subclasses turning
 * a drop location into a target object. During a drag, canImport resolves the target, decides
 * through decideDrop whether to accept and with which action, and caches that decision in
 * pendingDecision. The DropTargetListener callbacks clear the cache so each new drag or action
 * change is judged again. importData then does the transfer. Folders dropped on the workspace
 * category become workspace volumes. A single importable XML file or XML text on a folder runs the
 * metadata import. Other files dropped on a writable folder are copied or moved by a FileCopier on
 * a later event-dispatch turn, after an optional confirmation.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.EntryUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.core.feature.AppStore;
import de.lanteno.base.LineSeparators;
import de.lanteno.e.LockFactory;
import de.lanteno.support.events.EventBus;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.logging.LogFormatter;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.FileCopier;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.mm.osx.MacFile;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.ObservableSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.xml.XmlDocuments;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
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

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for drop handlers.
 *
 */
abstract class FileDropHandler extends ExportTransferHandler implements DropTargetListener
{
    private final EventBus eventBus;
    private final SchedulerService scheduler;
    private final MediaMetadataCache fileIndex;
    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final MountPointRegistry mountResolver;
    private final IndexControl volumeManager;
    private final JComponent component;
    private final LockFactory lockFactory;

    /**
     * Cached decision for the current target and user action; null forces the next canImport to
     * decide again.
     */
    private DragState pendingDecision = null;
    private final CustomConfigLoader settings;
    private final AppStore mediaTypes;
    private final SwingApplication actionFactory;
    /**
     * The last acceptance result, returned by the cached path of canImport and by isAccepted.
     */
    private boolean acceptDrop = false;

    FileDropHandler(JComponent component, MountPointRegistry mountResolver, IndexControl volumeManager,
                    EventBus eventBus, SchedulerService scheduler, MediaMetadataCache fileIndex,
                    DescriptiveMetadataStore descriptiveMetadataStore,
                    LockFactory lockFactory, SwingApplication actionFactory, CustomConfigLoader settings, AppStore mediaTypes)
    {
        super(actionFactory, volumeManager, settings, fileIndex, descriptiveMetadataStore);

        this.component = component;
        this.mountResolver = mountResolver;
        this.volumeManager = volumeManager;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
        this.fileIndex = fileIndex;
        this.lockFactory = lockFactory;
        this.actionFactory = actionFactory;
        this.settings = settings;
        this.mediaTypes = mediaTypes;
    }

    @Override
    public boolean canImport(TransferSupport info)
    {
        // Example: a source offering only LINK fails both masks and is rejected before any target
        // is resolved.
        if(TransferHandler.COPY != (info.getSourceDropActions() & TransferHandler.COPY) &&
                TransferHandler.MOVE != (info.getSourceDropActions() & TransferHandler.MOVE))
        {
            return false;
        }

        // Drops are accepted only over this handler's component or one of its descendants.
        if(info.getComponent() != getComponent() && !SwingUtilities.isDescendingFrom(info.getComponent(), getComponent()))
        {
            pendingDecision = null;
            log.warn("cant import. invalid component " + info.getComponent());
            return false;
        }

        Object targetObject = resolveTarget(info);
        if(targetObject == null)
        {
            pendingDecision = null;
            return false;
        }

        DragState dragState = new DragState(targetObject, info.getDropAction(), info.getUserDropAction());

        // only re-compute the decision if the target or the user drop action changed
        if(pendingDecision == null || pendingDecision.target != dragState.target ||
                pendingDecision.userAction != info.getUserDropAction())
        {
            if(pendingDecision != null)
                dragState.action = pendingDecision.action;   // keep the previously decided action

            pendingDecision = dragState;

            // selectBestTextFlavor returns null when none of the offered flavors is text.
            final DataFlavor selectedFlavor = DataFlavor.selectBestTextFlavor(info.getDataFlavors());
            final boolean fileFlavorAvailable = info.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            if(!fileFlavorAvailable && selectedFlavor == null)
            {
                pendingDecision = null;
                log.warn("cant import. file and text flavors unsupported");
                acceptDrop = false;
                return false;
            }

            if(!fileFlavorAvailable)
            {
                // text only drops are accepted without changing the drop action
                acceptDrop = true;
                return acceptDrop;
            }
            else
            {
                try
                {
                    // decideDrop sets pendingDecision.action. For example, the workspace category
                    // picks LINK, so a source offering only COPY and MOVE gives LINK & (COPY|MOVE)
                    // == 0 and the drop is refused.
                    acceptDrop = decideDrop(pendingDecision, info);

                    if((pendingDecision.action & info.getSourceDropActions()) == 0)
                    {
                        log.debug("cant import. source supports no drop action");
                        return false;
                    }

                    // Tells Swing which action the drop will use.
                    info.setDropAction(pendingDecision.action);
                }
                // the transfer data may not be readable during the drag; the drop is accepted anyway
                catch(InvalidDnDOperationException e)
                {
                    log.debug("dnd exception. ignored...", e);
                    acceptDrop = true;
                }
                catch(Exception e)
                {
                    // Other failures, such as the checked exceptions passed on unchanged by
                    // getFileList, reject the drop.
                    log.warn("Can't import", e);
                    acceptDrop = false;
                }
            }
        }
        else
        {
            if((pendingDecision.action & info.getSourceDropActions()) == 0) // reject if the source no longer supports the cached action
            {
                log.debug("cant import. cached.");
                return false;
            }

            // The cached action is applied again on each repeated call for the same target.
            info.setDropAction(pendingDecision.action);
        }

        // Either the value just computed or the one from an earlier call for the same target and
        // user action.
        return acceptDrop;
    }

    /**
     * @return the drop target or null if none was found
     */
    protected abstract Object resolveTarget(TransferSupport info);

    /**
     * @return the target or null if no valid target was found
     */
    protected abstract Object resolveTarget(Object obj);

    @SuppressWarnings("unchecked")
    private List<File> getFileList(TransferSupport info)
    {
        try
        {
            // Checked flavor or I/O exceptions are passed on unchanged through rethrow; callers
            // catch them as Exception.
            return (List<File>)info.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        }
        catch(UnsupportedFlavorException | IOException e)
        {
            throw rethrow(e);
        }
    }

    private boolean allDirectories(List<File> fileList)
    {
        // A null list, like an empty one, counts as all directories.
        if(fileList == null) return true;
        for(File file : fileList)
        {
            if(!file.isDirectory())
            {
                log.debug("denying, no directory {}", file);
                return false;
            }
        }

        return true;
    }

    private boolean decideDrop(DragState dragState, TransferSupport info)
    {
        // Category targets are offered as LINK, and only WORKSPACE accepts them, and only when
        // every dropped entry is a directory.
        if(dragState.target instanceof PanelType)
        {
            dragState.action = LINK;
            List<File> fileList = getFileList(info);
            if(hasUnsupportedFolders(fileList)) return false;

            if(dragState.target == PanelType.WORKSPACE)
                return allDirectories(fileList);
            else
            {
                log.debug("denying import on category {}", dragState.target);
                return false;
            }
        }
        else
        {
            // Any other target must resolve to an existing writable folder that lies on a known
            // mount point.
            Folder targetFolder = resolveFolder(dragState.target);
            if(targetFolder == null)
            {
                log.warn("cant import. targetFolder null");
                return false;
            }

            // not writable
            if(!targetFolder.canWrite())
            {
                log.debug("cant import. targetFolder read only");
                return false;
            }

            MountPoint mP = mountResolver.findMountPointOf(targetFolder);
            if(mP == null)
            {
                log.warn("cant import. no mountpoint found");
                return false;
            }

            List<File> fileList = getFileList(info);
            log.debug("files {}", fileList);
            if(hasUnsupportedFolders(fileList)) return false;

            // no file list: accept with the user's drop action
            if(fileList == null)
            {
                dragState.action = info.getUserDropAction();
                return true;
            }

            // The first file on a different mount point than the target switches to COPY and
            // accepts at once, so the remaining files are not checked.
            for(File f : fileList)
            {
                MountPoint mP2;
                try
                {
                    // A mount point lookup failure for any file rejects the whole drop.
                    mP2 = mountResolver.findMountPoint(f);
                }
                catch(Exception e)
                {
                    return false;
                }

                if(!mP.equals(mP2))
                {
                    dragState.action = COPY;
                    return true;
                }

                File preTarget = FileUtils.fromResource(targetFolder);

                //** sanity checks

                if(preTarget.equals(f))
                {
                    log.debug("cant import. target == source");
                    return false;
                }

                if(preTarget.equals(f.getParentFile()))
                {
                    log.debug("cant import. target == source.parent");
                    return false;
                }

                // Example: dragging folder /a onto /a/b/c makes the source an ancestor of the
                // target, so the drop is refused.
                if(f.isDirectory() && FileUtils.isAncestor(f, preTarget))
                {
                    log.debug("cant import. target is subfolder of source");
                    return false;
                }
            }

            // Every file is on the target's mount point and passed the checks, so the user's
            // chosen action is kept, such as MOVE.
            dragState.action = info.getUserDropAction();
            return true;
        }
    }

    private boolean hasUnsupportedFolders(List<File> fileList)
    {
        // on Windows, paths without a drive letter are rejected
        if(Platform.isWindows() && fileList != null && fileList.stream().anyMatch(f -> !FilenameUtils.getPrefix(f.getPath()).matches("^[a-zA-Z]:.*")))
        {
            log.debug("Drag operation contains folders without drive letter assignment and will be ignored");
            return true;
        }
        return false;
    }

    @Override
    public boolean importData(TransferSupport info)
    {
        // The same flavor pre-check as in canImport, since importData can also run for a paste.
        final DataFlavor selectedFlavor = DataFlavor.selectBestTextFlavor(info.getDataFlavors());
        if(!info.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && selectedFlavor == null) return false;
        // COPY is the default for drops without a drop action and for pastes of copied, not cut,
        // data.
        int dropAction = COPY;

        try
        {
            Object targetObject;
            // A paste (not a drop) resolves the target from null and copies, or moves what was cut.
            if(info.isDrop())
            {
                targetObject = resolveTarget(info);
                dropAction = info.getDropAction();
            }
            else
            {
                // The cast selects the Object overload, which a subclass resolves for a paste.
                targetObject = resolveTarget((Object)null);
                if(isCut(info.getTransferable())) dropAction = MOVE;
            }

            if(targetObject == null)
            {
                log.warn("unable to import data. No target. isDrop=" + info.isDrop());
                return false;
            }

            // Text-only transfers get an empty list, so the later checks fall through to the
            // parsed document.
            List<File> fileList = info.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ? getFileList(info) : Collections.emptyList();

            Document doc = null;
            if(!fileList.isEmpty())
            {
                // Only one dropped file with an extension accepted by ImportFormat is read as XML.
                // If reading or parsing fails, this is only logged, doc stays null, and the file
                // is then copied or moved like any other.
                if(fileList.size() == 1 && ImportFormat.supportsExtension(mediaTypes, FileUtils.getExtension(fileList.get(0).getName())))
                {
                    // InputStreamReader without a charset decodes with the platform default.
                    try(Reader reader = new InputStreamReader(new FileInputStream(fileList.get(0))))
                    {
                        doc = XmlDocuments.parseReader(reader, false);
                    }
                    catch(IOException e)
                    {
                        log.debug("Cannot get reader for file {}.", LogFormatter.describe((Object)fileList.get(0)), e);
                    }
                    catch(JDOMException e)
                    {
                        log.debug("Cannot parse dropped xml file to document {}.", LogFormatter.describe((Object)fileList.get(0)), e);
                    }
                }
            }
            else if(selectedFlavor != null)
            {
                // Text is read only when no files were dropped.
                try(Reader reader = selectedFlavor.getReaderForText(info.getTransferable()))
                {
                    doc = XmlDocuments.parseReader(reader, false);
                }
                catch(UnsupportedFlavorException | IOException e)
                {
                    log.debug("Cannot get reader for text flavor {}.", selectedFlavor.getHumanPresentableName(), e);
                }
                catch(JDOMException e)
                {
                    log.debug("Cannot parse dropped text to document.", e);
                }
            }

            log.debug("importing {} into {}", !fileList.isEmpty() ? fileList : doc, targetObject);

            // Category targets accept only WORKSPACE: each directory becomes a workspace volume,
            // other files are logged and skipped, and true is returned even if nothing was added.
            if(targetObject instanceof PanelType)
            {
                if(targetObject == PanelType.WORKSPACE)
                {
                    for(File dropFile : fileList)
                    {
                        if(dropFile.isDirectory())
                        {
                            log.debug("processing folder " + dropFile.getName());
                            FileVolume volume;
                            // The volume is obtained per platform: on macOS through MacFile, for a
                            // Windows drive root with its mount point label as the name, and
                            // otherwise opened from the folder.
                            if(Platform.isMac())
                            {
                                volume = MacFile.isInsideVolume(dropFile);
                            }
                            else if(Platform.isWindows()
                                    && mountResolver.systemIdOfFile(dropFile).isRoot())
                            {
                                // for drive roots the volume label is used as name
                                var mountPoint = mountResolver.findMountPoint(dropFile);
                                var label = mountPoint.getLabel();
                                volume = FileVolume.open(dropFile, label);
                            }
                            else
                            {
                                volume = FileVolume.open(dropFile);
                            }

                            log.debug("adding volume provider for folder " + dropFile.getName());
                            volumeManager.addVolume(volume, VolumeKind.WORKSPACE);
                        }
                        else log.error("unable to drop " + dropFile + ". Ignored.");
                    }

                    return true;
                }
                else
                {
                    log.warn("forbidden to import data into category " + targetObject);
                    return false;
                }
            }
            else
            {
                Folder targetFolder = resolveFolder(targetObject);

                // A target that no longer exists is reported in a dialog and removed from the
                // index, and the import fails.
                if(!targetFolder.exists())
                {
                    log.warn("target folder does not exist, removing resource from index");

                    ErrorDialogs.confirmOverwrite(actionFactory, SwingUtilities.getWindowAncestor(getComponent()),
                            Collections.singleton(targetFolder), false);

                    volumeManager.removeMetadata(Collections.singleton(targetFolder));
                    return false;
                }

                // not writable
                if(!targetFolder.canWrite())
                {
                    // Messages use the file system's name when the target is its root, otherwise
                    // the folder name.
                    String name = targetFolder.equals(targetFolder.getFileSystem().getRoot()) ? targetFolder.getFileSystem().getName() : targetFolder.getName();

                    // Error Dialog
                    if(!fileList.isEmpty())
                    {
                        String op = (TransferHandler.COPY == dropAction) ? Resources.getText("Copied") : Resources.getText("Moved");
                        // For example, three files give the "Items" text, while one file named
                        // a.jpg gives "Item" followed by "a.jpg" in quotes.
                        String what = (fileList.size() > 1) ? Resources.getText("Items") : Resources.getText("Item") + " \"" + fileList.get(0).getName() + "\"";

                        showError(String.format(Resources.getText("Navigator.CopyErrorDialog.Errors.NotWritable"), what, op, name));
                    }
                    else if(doc != null)
                    {
                        showError(Resources.formatText("Navigator.ImportErrorDialog.Errors.NotWritable", name));
                    }

                    return false;
                }

                // A parsed document takes precedence over copying. A child injector binds the
                // target as the selection and the document, and the import action runs at once on
                // this thread.
                if(doc != null)
                {
                    final Document finalDoc = doc;

                    final ObservableSelection selection1 = new ObservableSelection<>();
                    selection1.setSelection(new DefaultSelection<>(targetObject));

                    actionFactory.getInjector()
                            .createChild(binder -> {
                                binder.bind(SelectionModel.class, () -> selection1);
                                binder.bind(Document.class, () -> finalDoc);
                            })
                            .getInstance(ImportMetadataAction.class)
                            .withImportSource(ParsedMetadata.ofXml(finalDoc))
                            .actionPerformed(new ActionEvent(getComponent(), ActionEvent.ACTION_PERFORMED, null));

                    return true;
                }

                if(fileList.isEmpty())
                {
                    log.debug("denying import. nothing to transfer");
                    return false;
                }

                // Any action other than COPY is reported as a move in the error texts.
                String op = Resources.getText("Navigator.CopyErrorDialog.ErrorText.Moved");
                if(TransferHandler.COPY == dropAction) op = Resources.getText("Navigator.CopyErrorDialog.ErrorText.Copied");

                VolumeProvider targetProvider = targetFolder.adaptTo(VolumeProvider.class);

                for(File sourceFile : fileList)
                {
                    // For a local folder target the file system is checked directly: a folder
                    // cannot go into its own subtree, and a file is not dropped back onto its
                    // parent.
                    if(EntryUtils.isLocalFolder(targetFolder))
                    {
                        File targetFile = FileUtils.fromResource(targetFolder);

                        if(sourceFile.isDirectory() && FileUtils.isAncestor(sourceFile, targetFile))
                        {
                            showError(String.format(Resources.getText("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"), sourceFile.getName(), op));
                            return false;
                        }

                        if(sourceFile.getParentFile() != null && sourceFile.getParentFile().equals(targetFile))
                        {
                            log.debug("denying import. file dropped on parent");
                            return false;
                        }
                    }

                    // indexed entries of the source file
                    for(FsNode indexedE : volumeManager.findMetadataByFile(sourceFile))
                    {
                        // Only index entries in the same volume provider as the target are
                        // compared by path.
                        if(targetProvider.equals(indexedE.adaptTo(VolumeProvider.class)))
                        {
                            FsPath targetPath = targetFolder.getPath();
                            FsPath sourcePath = indexedE.getPath();

                            if(sourcePath.equals(targetPath))
                            {
                                log.warn("denying import. source==target");
                                return false;
                            }
                            else if(sourcePath.isAncestorOf(targetPath))
                            {
                                String name = sourcePath.toString();
                                // A source that is the root of its file system is reported by the
                                // target file system's name.
                                if(indexedE.equals(indexedE.getFileSystem().getRoot()))
                                    name = targetFolder.getFileSystem().getName();

                                showError(String.format(Resources.getText("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"), name, op));
                                return false;
                            }
                        }
                    }
                }

                final boolean copy = (TransferHandler.COPY == dropAction);

                final List<File> fl = fileList;

                // One missing source file cancels the whole transfer and lists every missing file
                // in a dialog.
                if(fileList.stream().anyMatch(f -> !f.exists()))
                {
                    log.warn("selection containing non existing files");

                    HashSet<File> nonExisting = fileList.stream().filter(f -> !f.exists()).collect(Collectors.toCollection(HashSet::new));
                    ErrorDialogs.confirmOverwrite(actionFactory, SwingUtilities.getWindowAncestor(getComponent()),
                            nonExisting);
                    return false;
                }

                final int finalDropAction = dropAction;
                // The confirmation and transfer run after importData has returned, so the true
                // result does not mean the transfer succeeded; later errors are shown in a dialog.
                SwingUtilities.invokeLater(() ->
                {
                    // Pastes skip the confirmation, and drops ask through confirmCopyMove.
                    if(!info.isDrop() ||
                            confirmCopyMove(SwingUtilities.getWindowAncestor(getComponent()), fl, targetFolder, finalDropAction))
                    {
                        try
                        {
                            // Each affected file resource is passed to the callback, which
                            // disposes the BrowserView detail views for it; copy conflicts go to a
                            // CopyConflictResolver.
                            new FileCopier(scheduler, volumeManager, eventBus, fileIndex, lockFactory, settings,
                                    new CopyConflictResolver(this), (fileResource) ->
                                    ViewUtils.disposeDetailViews(actionFactory.getInstance(BrowserView.class), fileResource))

                                    .transfer(fl, targetFolder, copy);
                        }
                        catch(Exception e)
                        {
                            ErrorDialogs.showError(actionFactory, SwingUtilities.getWindowAncestor(getComponent()), e);
                        }
                    }
                });
            }
        }
        catch(Exception e)
        {
            // Any failure while preparing the import is shown in a dialog, and importData still
            // returns true.
            ErrorDialogs.showError(actionFactory, SwingUtilities.getWindowAncestor(getComponent()), e);
        }

        return true;
    }

    private boolean confirmCopyMove(final Window owner, final List<File> sourcePaths, final Folder targetImage, final int actionFinal)
    {
        // Builds and shows a modal dialog, so it must run on the event dispatch thread, as the
        // invokeLater call in importData ensures.
        ThreadChecks.assertEventDispatchThread();

        if(settings.getSettings().getBoolean("requireCopyMoveConfirmation"))
        {
            int result = JOptionPane.showConfirmDialog(
                    owner,
                    buildConfirmPanel(sourcePaths, targetImage, actionFinal),
                    LineSeparators.stripLineSeparators(String.format(Resources.getText("Navigator.Copier.Confirm.Title"), actionFinal == TransferHandler.COPY ? Resources.getText("Navigator.Copier.Confirm.Copy") : Resources.getText("Navigator.Copier.Confirm.Move"))),
                    JOptionPane.OK_CANCEL_OPTION);

            // Cancel and closing the dialog both count as refusal.
            if(result != JOptionPane.OK_OPTION)
            {
                return false;
            }
        }

        return true;
    }

    private JPanel buildConfirmPanel(final List<File> sources, final Folder target, final int action)
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new MigLayout());

        String actionString = Resources.getText("Navigator.Copier.Confirm.Copy");
        if(action == TransferHandler.MOVE) actionString = Resources.getText("Navigator.Copier.Confirm.Move");
        String targetImageName = target.getName();

        if(FsPath.ROOT.equals(target.getPath())) targetImageName = target.getFileSystem().getName();

        // sources.get(0) needs a non-empty list, which importData guarantees before calling.
        panel.add(new JLabel(Resources.formatText("Navigator.Copier.Confirm.CopyOrMove.Message",
                actionString, sources.size(), sources.get(0).getName(), targetImageName)), "wrap");

        JCheckBox enableConfirm = new JCheckBox(Resources.getText("Navigator.Copier.Confirm.DoNotAskAgain"));

        // The setting is written on every toggle, even if the dialog is later cancelled; a ticked
        // box stores false, so later drops skip the dialog.
        enableConfirm.addItemListener(e -> settings.getSettings().putBoolean("requireCopyMoveConfirmation", !enableConfirm.isSelected()));

        panel.add(enableConfirm, "gaptop 30");

        return panel;
    }

    private void showError(String errorMsg)
    {
        // Shows an OK-only dialog whose parent is the window that holds the handler's component.
        new MessageDialog(this, SwingUtilities.getWindowAncestor(getComponent()), Resources.getText("Navigator.CopyErrorDialog.Title"), new ButtonType[]{ButtonType.OK_BUTTON}, errorMsg).showDialog();
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        // The component can serve as a drag source for copy, move and link.
        return TransferHandler.COPY | TransferHandler.MOVE | TransferHandler.LINK;
    }

    /**
     * Returns null for any other target type, including PanelType categories.
     */
    protected Folder resolveFolder(Object obj)
    {
        Folder targetFolder = null;

        if(obj instanceof ViewFolder) targetFolder = ((ViewFolder)obj).getInfo();
        else if(obj instanceof ViewVolume) targetFolder = ((ViewVolume)obj).getProvider().getVolume().getRoot();

        return targetFolder;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // A new drag always starts with no cached decision.
        pendingDecision = null;
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde)
    {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        // A changed user action invalidates the cached decision.
        pendingDecision = null;
    }

    @Override
    public void dragExit(DropTargetEvent dte)
    {
        // Leaving the component drops the cached decision, so re-entry is judged anew.
        pendingDecision = null;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) // clears the current drop info
    {
        pendingDecision = null;
    }

    public JComponent getComponent()
    {
        return component;
    }

    /**
     * @return true if the drop (or preview action) was accepted
     */
    protected boolean isAccepted()
    {
        // The acceptance computed by the last canImport call.
        return acceptDrop;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
