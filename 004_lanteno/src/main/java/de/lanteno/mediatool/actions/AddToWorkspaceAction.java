/*
 * Lets the user pick a folder and registers it with the injected VolumeService as a workspace
 * volume. actionPerformed opens a file chooser. If the user picks something, it passes the file
 * and the event source to addToWorkspace. That method turns away Windows paths that have no drive
 * letter. It then builds the Volume type that suits the current platform and registers it.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.ComponentUtils.getWindow;
import static de.lanteno.swing.dialog.MessageDialogs.showMessage;

import com.google.common.base.Preconditions;

import de.lanteno.app.Nullable;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.VolumeKind;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.mountmanager.osx.MacTrashingVolume;
import de.lanteno.meta.Localized;
import de.lanteno.process.Platform;
import de.lanteno.resource.MediaException;
import de.lanteno.resource.volume.Volume;
import de.lanteno.swing.dialog.FileChooserDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

public class AddToWorkspaceAction extends AbstractAction implements ActionHandler {

    /**
     * Receives every volume that addToWorkspace builds, always with VolumeKind.WORKSPACE.
     */
    @Inject private VolumeService workspaceService;
    @Inject private MediaInfoProvider mediaInfoProvider;

    /**
     * A null title falls back to the localized "Menues.File.AddToWorkSpace" menu label.
     */
    public AddToWorkspaceAction(@Localized @Nullable String title) {

        super(title != null ? title : getString("Menues.File.AddToWorkSpace"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Nothing happens when the chooser is cancelled, because ifPresent then skips
        // addToWorkspace.
        new FileChooserDialog()

            .owner(getWindow(e)).title(getString("Menues.File.AddToWorkSpace.FileDialog.Title"))
            .open()
            .ifPresent(f -> addToWorkspace(f.getName(), f, e.getSource()));
    }

    /**
     * The parent is only used to anchor the warning dialog, and the warning is shown only when the
     * parent is a Component.
     */
    protected void addToWorkspace(String name, File f, Object parent) {

        Preconditions.checkNotNull(f);

        // FilenameUtils.getPrefix returns "C:\" for "C:\media", which matches the pattern. For a
        // UNC path such as "\\server\share\x" the prefix is "\\server\", so the path is rejected.
        if(Platform.isWindows() && !FilenameUtils.getPrefix(f.getPath()).matches("^[a-zA-Z]:.*")) {

            // on Windows only folders with a drive letter are accepted as workspace volumes

            logger.warn("Folder '{}' has no drive letter assignment and will be ignored", f);

            // Non-component sources, such as a plain object that fired the event, get only the log
            // entry and no dialog.
            if (parent instanceof Component)
                showMessage(
                    (Component)parent, getString("Menues.File.AddToWorkSpace.MappedToDriveOnly.Message"),
                    getString("Menues.File.AddToWorkSpace.MappedToDriveOnly.Title"), JOptionPane.WARNING_MESSAGE
                );

            return;
        }

        try {

            Volume item;

            // Mac is checked first. On Windows, a path on a mapped drive is stored together with
            // the drive's UNC path; any other path becomes a plain file volume.
            if(Platform.isMac())
                item = MacTrashingVolume.create(f);
            else if (Platform.isWindows() && mediaInfoProvider.getDriveInfo(f).isMapped())
                item = Volume.forMappedFile(f, mediaInfoProvider.getDriveMapping(f).getUncPath());
            else
                item = Volume.forFile(f);

            workspaceService.register(item, VolumeKind.WORKSPACE);

        } catch(IOException ioex) {

            // IOException from volume creation or drive lookup is rethrown as MediaException,
            // which must be unchecked because the method declares no throws.
            throw new MediaException(ioex);
        }
    }
}
