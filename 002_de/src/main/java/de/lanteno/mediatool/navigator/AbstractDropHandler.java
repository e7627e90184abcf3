/*
 * Handles Swing drag-and-drop and paste of file lists into a navigator component. During a drag,
 * canImport decides whether a drop is allowed and which DnD action to show; importData then
 * carries out the drop or paste. Subclasses turn a TransferSupport into a target object: a
 * NavigatorSection, a ViewFolder or a ViewVolume. Directories dropped on the workspace section
 * become workspace volumes, while files dropped on a writable folder are checked so that no folder
 * lands inside itself, optionally confirmed, and then handed to FileTransfer on the event thread.
 * The lastDrop field caches the target and action between canImport calls, and the
 * DropTargetListener callbacks clear it so that each new drag or action change is validated again.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;
import de.lanteno.files.Location;
import de.lanteno.content.RegularFile;
import de.lanteno.files.NameFormatter;
import de.lanteno.files.RelativePath;
import de.lanteno.file.FileUtils;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FileTransfer;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.mm.osx.OSXMountPoint;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the component's TransferHandler (canImport, importData, export) and as a
 * DropTargetListener, whose only use here is resetting the drag cache.
 */
abstract class AbstractDropHandler extends ExportTransferHandler implements DropTargetListener
{
   /**
    * Uses the runtime class, so each subclass logs under its own name.
    */
   protected final Logger logger = LoggerFactory.getLogger(getClass());
   private final DeviceManager mountPoints;
   final MediaManager mediaModel;
   private final EventBus backgroundTasks;
   private final SchedulerService scheduler;
   private final MediaCache mediaDatabase;
   private final LockFactory fileSystem;
   AppStorage preferences;
   private final SwingApplication actionFactory;
   private final JComponent component;

   /**
    * Target and chosen action from the last fully validated canImport call; null forces the next
    * canImport to validate from scratch.
    */
   private DragState lastDrop = null;
   /**
    * Result of the last full validation, returned again by canImport calls that hit the cache.
    */
   private boolean importAllowed = false;

   AbstractDropHandler(JComponent component, DeviceManager mountPoints, MediaManager mediaModel, EventBus backgroundTasks, SchedulerService scheduler, MediaCache mediaDatabase,
      LockFactory fileSystem, SwingApplication actionFactory, AppStorage preferences)
   {
      this.component = component;
      this.mountPoints = mountPoints;
      this.mediaModel = mediaModel;
      this.backgroundTasks = backgroundTasks;
      this.scheduler = scheduler;
      this.mediaDatabase = mediaDatabase;
      this.fileSystem = fileSystem;
      this.actionFactory = actionFactory;
      this.preferences = preferences;
   }

   /**
    * Requires the source to offer move or copy and the drop to land on the component or one of its
    * descendants. Full validation runs only when the target object or the user's action changes;
    * otherwise the cached action is reapplied, provided the source still offers it.
    */
   @Override
   public boolean canImport(TransferSupport support)
   {
      // we only import external copy or move events.
      if (DnDConstants.ACTION_MOVE != (support.getSourceDropActions() & DnDConstants.ACTION_MOVE) &&
         DnDConstants.ACTION_COPY != (support.getSourceDropActions() & DnDConstants.ACTION_COPY))
      {
         return false;
      }

      if (support.getComponent() != getComponent() && !SwingUtilities.isDescendingFrom(support.getComponent(), getComponent()))
      {
         lastDrop = null;
         logger.warn("cant import. invalid component " + support.getComponent());
         return false;
      }

      // Null means the subclass found nothing under the pointer that can take a drop.
      Object dropTarget = findDropTarget(support);

      if (dropTarget == null)
      {
         lastDrop = null;
         return false;
      }
      else
      {
         DragState currentDrop = new DragState(dropTarget, support.getDropAction(), support.getUserDropAction());

         // Targets are compared by identity, so an equal but distinct target object still triggers
         // a fresh validation.
         if (lastDrop == null || lastDrop.target != currentDrop.target || lastDrop.userAction != support.getUserDropAction())
         {
            if (lastDrop != null)
            {
               // Keeps the earlier action. When validateImport refuses before it chooses one (for
               // example on a read-only folder), the action check below still sees the last
               // decided value.
               currentDrop.action = lastDrop.action;
            }

            // Cached before the flavor check so that validateImport can write its chosen action
            // into this same object.
            lastDrop = currentDrop; // cache

            if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
               lastDrop = null;
               logger.warn("cant import. file flavor unsupported");
               importAllowed = false;
               return importAllowed;
            }

            try
            {
               // validateImport may overwrite lastDrop.action, for example with COPY for a file on
               // another mount point.
               importAllowed = validateImport(lastDrop, support);

               // Rejects an action the source does not offer. For example, the workspace section
               // chooses ACTION_LINK (0x40000000); a source offering only COPY|MOVE (3) gives
               // 0x40000000 & 3 == 0, so the drop is refused.
               if ((lastDrop.action & support.getSourceDropActions()) == 0)
               {
                  logger.warn("cant import. source supports no drop action");
                  return false;
               }
               else
               {
                  support.setDropAction(lastDrop.action);
               }

            }
            catch (InvalidDnDOperationException e)
            {
               // Validation could not read the transfer here, so the drop is allowed for now.
               logger.debug("dnd exception. ignored...", e);
               importAllowed = true;
            }
            catch (UnsupportedFlavorException e)
            {
               logger.warn("Can't import", e);
               importAllowed = false;
            }
            catch (Exception e)
            {
               logger.warn("Can't import", e);
               importAllowed = false;
            }
         }
         else
         {
            // import still allowed?
            if ((lastDrop.action & support.getSourceDropActions()) == 0)
            {
               logger.warn("cant import. cached.");
               return false;
            }
            else
            {
               support.setDropAction(lastDrop.action);
            }
         }

      }
      return importAllowed;
   }

   /**
    * Returns the object under the drop location, or null when nothing there accepts a drop.
    */
   protected abstract Object findDropTarget(final TransferSupport support);

   /**
    * Called with null by importData for non-drop imports, such as a paste, to pick the target.
    */
   protected abstract Object findTarget(Object explicitTarget);

   @SuppressWarnings("unchecked")
   private List<File> getFileList(TransferSupport support) throws UnsupportedFlavorException, IOException
   {
      // The javaFileListFlavor data is a java.util.List of File, which makes the unchecked cast
      // hold.
      return (List<File>)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
   }

   /**
    * A null list (no data yet) and an empty list both count as all directories.
    */
   private boolean allDirectories(List<File> list)
   {
      if (list == null)
      {
         return true;
      }

      for (File s : list)
      {
         if (!s.isDirectory())
         {
            logger.debug("denying, no directory {}", s);
            return false;
         }

      }
      return true;
   }

   /**
    * @param dragState
    *           the dnd target and action
    * @param support
    *           the dnd source and action request
    * @return whether the import is allowed
    */
   private boolean validateImport(DragState dragState, TransferSupport support) throws UnsupportedFlavorException, IOException
   {
      // Section targets only ever get the LINK action; the workspace accepts only directories and
      // every other section refuses.
      if (dragState.target instanceof NavigatorSection)
      {
         // Files will only be added to the workspace
         dragState.action = DnDConstants.ACTION_LINK;
         List<File> files = getFileList(support);
         if (dragState.target == NavigatorSection.WORKSPACE)
         {
            // an import on the Workspace section
            return allDirectories(files);
         }
         else
         {
            logger.debug("denying import on category {}", dragState.target);
            return false;
         }
      }

      // Null for any target that is neither a ViewFolder nor a ViewVolume.
      Folder targetFolder = getFolder(dragState.target);

      if (targetFolder == null)
      {
         logger.warn("cant import. targetFolder null");
         return false;
      }

      if (!targetFolder.isWritable())
      {
         logger.debug("cant import. targetFolder read only");
         return false;
      }

      // Folders from getFolder must be RegularFile here. Otherwise the cast throws, and
      // canImport's generic catch refuses the drop.
      MountPoint targetMountPoint = mountPoints.getMountPointForVolume((RegularFile)targetFolder);

      if (targetMountPoint == null)
      {
         logger.warn("cant import. no mountpoint found");
         return false;
      }

      List<File> files = getFileList(support);
      logger.debug("files {}", files);
      if (files == null)
      {
         // no files at drag stage
         dragState.action = support.getUserDropAction();
         return true;
      }

      // The first file found on a different mount point ends validation with COPY, so the files
      // after it skip the self-drop checks. For example, with an external-disk file first and the
      // target folder itself second, the drop is allowed.
      for (File s : files)
      {
         // check for different fs
         MountPoint mountPoint = mountPoints.getMountPointForFile(s);
         if (!targetMountPoint.equals(mountPoint))
         {
            // fall back to copy!
            dragState.action = DnDConstants.ACTION_COPY;
            return true;
         }

         // check for source == target
         File target = FileUtils.fromContent(targetFolder);

         if (target.equals(s))
         {
            logger.debug("cant import. target == source");
            return false;
         }

         // Dropping an entry into the folder that already holds it is refused.
         if (target.equals(s.getParentFile()))
         {
            logger.debug("cant import. target == source.parent");
            return false;
         }

         // target is child of source
         if (s.isDirectory() && FileUtils.isAncestor(s, target))
         {
            logger.debug("cant import. target is subfolder of source");
            return false;
         }
      }

      // Every file passed, so the action the user asked for is used unchanged.
      dragState.action = support.getUserDropAction();
      return true;
   }

   /**
    * A drop uses the target under the pointer and the drop action; a paste uses findTarget(null)
    * and COPY. Errors found before the transfer show a dialog or are logged, and the transfer
    * itself is started later on the event thread.
    */
   @Override
   public boolean importData(TransferSupport support)
   {
      if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
         return false;
      }

      try
      {
         // The default for non-drop imports, which carry no drop action.
         int action = DnDConstants.ACTION_COPY;

         // find target
         Object target = null;

         if (support.isDrop())
         {
            target = findDropTarget(support);
            action = support.getDropAction();
         }
         else
         {
            target = findTarget(null);
         }

         if (target == null)
         {
            logger.warn("unable to import data. No target. isDrop=" + support.isDrop());
            return false;
         }

         List<File> files = getFileList(support);

         logger.debug("importing {} into {}", files, target);

         if (target instanceof NavigatorSection)
         {
            if (target == NavigatorSection.WORKSPACE)
            {
               // workspace import
               for (File file : files)
               {
                  // Each directory is registered as a workspace volume; other entries are logged
                  // and skipped, and the import still returns true.
                  if (file.isDirectory())
                  {
                     logger.debug("processing folder " + file.getName());

                     // Workspace volume
                     Location location = OSXMountPoint.forFolder(file);

                     logger.debug("adding volume provider for folder " + file.getName());
                     mediaModel.getOrCreateVolume(location, VolumeKind.WORKSPACE);

                  }
                  else
                  {
                     logger.error("unable to drop " + file + ". Ignored.");
                  }
               }

               return true;
            }
            else
            {
               logger.warn("forbidden to import data into category " + target);
               return false;
            }
         }
         else
         {
            Folder targetFolder = getFolder(target);

            // Builds the message parts. Two files copied give "Items" and "Copied"; a single file
            // gives "Item" followed by its quoted name. A volume root is shown by its volume name
            // instead of its folder name.
            if (!targetFolder.isWritable())
            {
               String droptype = action == DnDConstants.ACTION_COPY ? Resources.getString("Copied") : Resources.getString("Moved");
               String text;
               if (files.size() > 1)
               {
                  text = Resources.getString("Items");
               }
               else
               {
                  text = Resources.getString("Item") + " \"" + files.get(0).getName() + "\"";
               }

               String imagename = targetFolder.getName();
               if (targetFolder.equals(targetFolder.getFileSystem().getRoot()))
               {
                  imagename = targetFolder.getFileSystem().getVolumeName();
               }

               showError(String.format(Resources.getString("Navigator.CopyErrorDialog.Errors.NotWritable"), text, droptype, imagename));
               return false;
            }
            else
            {
               String droptype = Resources.getString("Navigator.CopyErrorDialog.ErrorText.Moved");
               if (DnDConstants.ACTION_COPY == action)
               {
                  droptype = Resources.getString("Navigator.CopyErrorDialog.ErrorText.Copied");
               }

               // check copy of containing folders
               FileSystemProvider targetProvider = targetFolder.get(FileSystemProvider.class);

               for (File file : files)
               {
                  // On a volume root target, a dropped directory that contains the target is
                  // refused with a dialog.
                  if (file.isDirectory() && NameFormatter.isVolumeRoot(targetFolder) && FileUtils.isAncestor(file, FileUtils.fromContent(targetFolder)))
                  {
                     showError(String.format(Resources.getString("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"),
                        file.getName(), droptype));

                     return false;
                  }

                  // check if any subfolder is copied onto itself
                  List<RegularFile> paths = mediaModel.getPathsIn(file);

                  for (RegularFile f : paths)
                  {
                     // check if in same filesystem
                     if (targetProvider.equals(f.adaptTo(FileSystemProvider.class)))
                     {
                        RelativePath targetPath = targetFolder.getRelativePath();
                        RelativePath sourcePath = f.getRelativePath();
                        // target == source
                        if (sourcePath.equals(targetPath))
                        {
                           logger.warn("denying import. source==target");
                           return false;
                        }
                        else if (sourcePath.isBelow(targetPath))
                        {
                           // check if source is a folder that is located within target

                           String imagename = sourcePath.toString();
                           if (f.equals(f.getFileSystem().getRoot()))
                           {
                              imagename = targetFolder.getFileSystem().getVolumeName();
                           }

                           showError(String.format(Resources.getString("Navigator.CopyErrorDialog.ErrorText.CantCopyMoveFolder"),
                              imagename, droptype));

                           return false;
                        }
                     }
                  }
               }

               // Captured as final values because the lambda below cannot use the non-final
               // action.
               final boolean copy = DnDConstants.ACTION_COPY == (action);
               final int finalAction = action;

               // Deferred to a later event-thread task, so the confirmation dialog and the
               // transfer start only after this DnD call has returned. Pastes skip the
               // confirmation.
               SwingUtilities.invokeLater(() -> {
                  if (!support.isDrop() || confirmCopyMove(SwingUtilities.getWindowAncestor(getComponent()), targetFolder, finalAction))
                  {
                     try
                     {
                        // The boolean selects copy versus move; name conflicts go to a
                        // ConflictDialogResolver built on this handler.
                        new FileTransfer(scheduler, mediaModel, backgroundTasks, mediaDatabase, fileSystem, preferences, new ConflictDialogResolver(this)).copyOrMove(files,
                           targetFolder, copy);
                     }
                     catch (IOException e)
                     {
                        ErrorDialogs.showError(actionFactory, SwingUtilities.getWindowAncestor(getComponent()), e);
                     }

                  }
               });
            }
         }
      }
      catch (Exception e)
      {
         ErrorDialogs.showError(actionFactory, SwingUtilities.getWindowAncestor(getComponent()), e);
      }

      return true;
   }

   /**
    * Must run on the event thread. When the requireCopyMoveConfirmation preference is off, this
    * returns true without asking.
    */
   private boolean confirmCopyMove(Window owner, Folder targetFolder, int action)
   {
      EdtChecks.assertEdt();

      if (preferences.getDataStore().getBoolean("requireCopyMoveConfirmation"))
      {
         String type = action == DnDConstants.ACTION_COPY ? Resources.getString("Navigator.Copier.Confirm.Copy")
            : Resources.getString("Navigator.Copier.Confirm.Move");

         // JOptionPane.OK_OPTION is 0, so Cancel or closing the dialog refuses the transfer.
         if (JOptionPane.showConfirmDialog(owner, buildConfirmPanel(targetFolder, action),
            Interpolator.decorate(String.format(Resources.getString("Navigator.Copier.Confirm.Title"), type)), JOptionPane.OK_CANCEL_OPTION) != 0)
         {
            return false;
         }
      }

      return true;
   }

   private JPanel buildConfirmPanel(Folder targetFolder, int action)
   {
      final JPanel p = new JPanel();
      p.setLayout(new MigLayout());

      String type = Resources.getString("Navigator.Copier.Confirm.Copy");
      // Any action other than MOVE is labelled as a copy.
      if (action == DnDConstants.ACTION_MOVE)
      {
         type = Resources.getString("Navigator.Copier.Confirm.Move");
      }

      String imagename = targetFolder.getName();
      // The root folder is named by its volume name.
      if (RelativePath.ROOT.equals(targetFolder.getRelativePath()))
      {
         imagename = targetFolder.getFileSystem().getVolumeName();
      }

      p.add(new JLabel(String.format(Resources.getString("Navigator.Copier.Confirm.CopyOrMove.Message"), type, imagename)), "wrap");

      JCheckBox showAgain = new JCheckBox(Resources.getString("Navigator.Copier.Confirm.DoNotAskAgain"));
      showAgain.addItemListener(new CopyConfirmationListener(this, showAgain));
      p.add(showAgain, "gaptop 30");

      return p;
   }

   /**
    * After a move export, the transferred data is handed to a DropTransferTask on a new thread;
    * copy and link exports need no follow-up.
    */
   @Override
   protected void exportDone(JComponent source, Transferable data, int action)
   {
      if (action == DnDConstants.ACTION_MOVE)
      {
         new Thread(new DropTransferTask(this, data)).start();
      }
   }

   private void startTask(Iterable<? extends RegularFile> files)
   {
      ResourceTraversalTask task = new ResourceTraversalTask(this, files);
      new Thread(task).start();
   }

   private void showError(String errorMsg)
   {
      new MessageDialog(this, SwingUtilities.getWindowAncestor(getComponent()), Resources.getString("Navigator.CopyErrorDialog.Title"), new DialogOption[]{DialogOption.OK_BUTTON},
         errorMsg).showAndGetResult();
   }

   @Override
   public int getSourceActions(JComponent c)
   {
      // As a drag source the component offers link, move and copy together.
      return DnDConstants.ACTION_LINK | DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
   }

   /**
    * A ViewFolder maps to its folder and a ViewVolume to its volume's root; anything else maps to
    * null.
    */
   protected Folder getFolder(Object target)
   {
      Folder folder = null;

      if (target instanceof ViewFolder)
      {
         folder = ((ViewFolder)target).getFolder();
      }
      else if (target instanceof ViewVolume)
      {
         folder = ((ViewVolume)target).getNode().getVolume().getRoot();
      }

      return folder;
   }

   @Override
   public void dragEnter(DropTargetDragEvent dtde)
   {
      // Each of the following listener callbacks except dragOver clears the cache, so canImport
      // validates again after an enter, an action change, an exit or a drop.
      lastDrop = null;
   }

   @Override
   public void dragOver(DropTargetDragEvent dtde)
   {

   }

   @Override
   public void dropActionChanged(DropTargetDragEvent dtde)
   {
      lastDrop = null;
   }

   @Override
   public void dragExit(DropTargetEvent dte)
   {
      lastDrop = null;
   }

   @Override
   public void drop(DropTargetDropEvent dtde)
   {
      lastDrop = null;
   }

   public JComponent getComponent()
   {
      return component;
   }

   /**
    * This is the last full validation result, which cached canImport calls do not recompute.
    */
   protected boolean isImportAllowed()
   {
      return importAllowed;
   }
}
