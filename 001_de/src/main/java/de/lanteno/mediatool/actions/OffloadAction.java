/*
 * Opens the offloading dialog for a folder derived from the navigator's selection and, if the
 * dialog returns settings, starts offloading with them. Each selection change runs
 * updateSelection, which, when IndexControl is present, resolves the first selected tree node to a
 * folder, enables the action exactly when one is found and remembers it in selectedFolder. A
 * system-owned volume resolves to the root of its system mount point, while a user volume or a
 * plain folder resolves to a copy of it on a removable device found through IndexControl.
 * actionPerformed later reads selectedFolder as the dialog's preset source.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.hashlist.OffloadingManager;
import de.lanteno.media.components.hashlist.OffloadingSettings;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.ViewFolder;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.mediatool.offloading.OffloadingDialogBuilder;
import de.lanteno.mediatool.offloading.OffloadingDialogFactory;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadAction extends SelectionBoundAction<TreePath> {

  private static Logger log = LoggerFactory.getLogger(OffloadAction.class);

  /**
   * Last folder found for a selection; a later selection that yields none disables the action but
   * leaves this value in place.
   */
  private Folder selectedFolder;

  private final OffloadingDialogFactory windowRegistry;
  private final OffloadingManager offloader;
  private final IndexControl volumeProvider;

  @Inject
  public OffloadAction(SwingApplication context, Navigator navigator, OffloadingDialogFactory windowRegistry, OffloadingManager offloader,
      IndexControl volumeProvider) {
    super(Resources.formatText("Actions.Ellipsify", Resources.getText("Navigator.Actions.Offload")), //$NON-NLS-1$ //$NON-NLS-2$
        navigator.getSelectionModel(), context);
    this.windowRegistry = windowRegistry;
    this.offloader = offloader;
    this.volumeProvider = volumeProvider;
    // Sets the initial enabled state and folder from the current selection, with no previous
    // selection to compare against.
    onSelectionChanged(null, model.selection());
  }

  @Override
  public void onSelectionChanged(Sequence<TreePath> previous, Sequence<TreePath> now) {
    updateSelection(now);
  }

  private void updateSelection(Sequence<TreePath> selectedPaths) {
    // Without an index service no lookup is possible, so the enabled state and remembered folder
    // stay as they are.
    if (volumeProvider == null) {
      return;
    }
    Folder folder = findSelectedFolder(selectedPaths);
    if (folder != null) {
      this.selectedFolder = folder;
    }
    setEnabled(folder != null);
  }

  private Folder findSelectedFolder(Sequence<TreePath> selectedPaths) {
    // An empty selection resolves to no folder and so disables the action.
    if (selectedPaths.isEmpty()) {
      return null;
    }

    // Only the first selected path counts; its last component must be a DefaultMutableTreeNode, or
    // this cast throws.
    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPaths.first().getLastPathComponent();
    Object userObject = selectedNode.getUserObject();

    // we only care for volumes and folders
    if (userObject instanceof ViewVolume) {

      VolumeProvider provider = ((ViewVolume) userObject).getProvider();
      if (provider.isOwnedBySystem()) {

        // system owned volume: use the root of its mount point, if it has one
        MountPoint systemRoot = provider.getSystemRoot();
        // A system volume without a mount point falls through to the final null.
        if (systemRoot != null) {
          return systemRoot.getLocation().getRoot();
        }

      } else {

        // user owned volume: look for a copy of its root on a removable device
        return findRemovableCopy(provider.getVolume().getRoot());

      }
    } else if (userObject instanceof ViewFolder) {

      // for selected folders, find the copy of that folder on a removable device
      return findRemovableCopy(((ViewFolder) userObject).getInfo());

    }
    // Nodes holding anything other than a volume or a folder yield no folder.
    return null;
  }

  /**
   * Looks up a copy of the given folder on some removable device.
   * 
   * @param folder the folder to look up
   * @return the copy on a removable device, or null if none was found
   */
  private Folder findRemovableCopy(Folder folder) {
    try {
      // Maps the folder to a file, asks the index for every metadata node known for that file, and
      // keeps the first whose volume belongs to the removable-devices group; when several copies
      // qualify, list order decides.
      Optional<? extends FsNode> volume = volumeProvider.findMetadataByFile(FileUtils.fromResource(folder)).stream().filter(fsnode -> {
        return volumeProvider.getVolume(fsnode.getFileSystem()).getGroup().equals(VolumeKind.REMOVABLE_DEVICES);
      }).findFirst();
      if (volume.isPresent()) {
        // A matching node that is not a Folder throws ClassCastException here, which the catch
        // below turns into a logged null.
        return (Folder) volume.get();
      }
      log.warn("Could not find resource on removable devices for folder {}", LogFormatter.describe((Object) folder));
    } catch (Exception e) {
      // Any exception from the lookup, the stream or the cast is logged and treated as no copy
      // found.
      log.warn("Error obtaining resource {} from volume provider service for offloading action.", LogFormatter.describe((Object) folder), e);
    }
    return null;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // The dialog is owned by the window the event came from.
    Window owner = EventWindows.windowOf(evt);

    OffloadingDialogBuilder builder = windowRegistry.create().setOwner(owner);

    // If no folder was ever found, the dialog opens without a preset source.
    if (selectedFolder != null) {
      builder.setSource(selectedFolder);
    }

    // A null result ends the action without offloading; any other result is cast to
    // OffloadingSettings and handed to the manager.
    OffloadingSettings result = (OffloadingSettings) builder.get().showForResult();
    if (result == null) {
      return;
    }

    offloader.startOffloading(result);
  }

}
