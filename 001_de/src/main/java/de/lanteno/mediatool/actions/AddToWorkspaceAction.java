/*
 * Lets the user pick a folder and registers it with the injected IndexControl as a workspace
 * volume. actionPerformed shows a titled file chooser owned by the event's window and passes the
 * chosen file to addFolder, which subclasses such as ReopenProviderAction also call directly.
 * addFolder rejects Windows paths without a drive letter, builds a FileVolume in a
 * platform-specific way, and hands it to addVolume with VolumeKind.WORKSPACE.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Preconditions;

import de.lanteno.content.ResourceException;
import de.lanteno.file.FileVolume;
import de.lanteno.inject.Secondary;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.mm.osx.MacFile;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.process.Platform;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.FileChooser;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

public class AddToWorkspaceAction extends AbstractAction implements MediaAction {

    @Inject
    private IndexControl workspace;
    @Inject
    private MountPointRegistry folderResolver;

    /**
     * A null name falls back to the localized add-to-workspace menu text.
     */
    public AddToWorkspaceAction(@Ignored @Secondary String name) {
        super(name != null ? name : Resources.getText("Menues.File.AddToWorkSpace"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FileChooser builder = new FileChooser();
        Window window = EventWindows.windowOf(e);
        java.util.Optional<File> of = builder.parent(window)
                .title(Resources.getText("Menues.File.AddToWorkSpace.FileDialog.Title"))
                .show();
        // Nothing happens when the chooser is cancelled, and the chosen file's name becomes the
        // display name.
        of.ifPresent(f -> addFolder(f.getName(), f, e.getSource()));
    }

    protected void addFolder(String displayName, File dir, Object originator) {
        Preconditions.checkNotNull(dir);
        // The path prefix must start with a letter and a colon. C:\media has the prefix C:\ and
        // passes, while a UNC path such as \\server\share does not and is only logged.
        if (Platform.isWindows() && !FilenameUtils.getPrefix(dir.getPath()).matches("^[a-zA-Z]:.*")) {
            logger.warn("Folder '{}' has no drive letter assignment and will be ignored", dir);
            // The warning dialog appears only when the event source is a Swing component, and
            // otherwise the rejection shows up only in the log.
            if (originator instanceof Component) {
                JOptionPane.showMessageDialog(
                        (Component) originator,
                        Resources.getText("Menues.File.AddToWorkSpace.MappedToDriveOnly.Message"),
                        Resources.getText("Menues.File.AddToWorkSpace.MappedToDriveOnly.Title"),
                        JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        try {
            FileVolume fv;
            if (Platform.isMacOs()) {
                fv = MacFile.isInsideVolume(dir);
            } else {
                // On Windows a root folder is opened with its mount point's label as the volume
                // name.
                if (Platform.isWindows() && folderResolver.systemIdOfFile(dir).isRoot()) {
                    fv = FileVolume.open(dir, folderResolver.findMountPoint(dir).getLabel());
                } else {
                    fv = FileVolume.open(dir);
                }
            }
            workspace.addVolume(fv, VolumeKind.WORKSPACE);
        } catch (Exception e) {
            throw new ResourceException(e);
        }
    }
}
