/*
 * Lets the user pick a location in a file dialog and registers it with the media manager as a
 * workspace volume. actionPerformed builds the dialog over the event's window, reads the choice
 * and passes it to addToWorkspace. Subclasses also call addToWorkspace directly with their own
 * file.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.mm.osx.OSXMountPoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.FsException;
import de.lanteno.storage.VolumeDescriptor;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

public class AddFilesAction extends AbstractAction implements AddToWorkspaceAction {


    @Injected
    private MediaManager mediaManager;

    public AddFilesAction(@Nullable @DeprecatedMarker String title_deprecated) {
        // A null title falls back to the localized add-to-workspace label.
        super(title_deprecated != null ? title_deprecated : Resources.getString("Menues.File.AddToWorkSpace"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Window mainFrame = SwingEvents.findWindow(e);
        FileDialog choose = FileDialogFactory.createFileDialog(mainFrame, Resources.getString("Menues.File.AddToWorkSpace.FileDialog.Title"), FileDialog.LOAD);
        
        UI.chooseDirectory(choose);
        

        // FileDialog.getFile returns null when nothing was chosen, so cancelling adds nothing.
        String name = choose.getFile();
        if (name != null) {
            File parent = new File(choose.getDirectory());
            // The chosen name is resolved against the dialog's directory: the directory
            // /Volumes/Media and the name Photos give /Volumes/Media/Photos.
            File dir = new File(parent, name);
            addToWorkspace(name, dir);
        }
    }

    protected void addToWorkspace(String parent, File file) {
        
        Preconditions.checkNotNull(file);
        
        try {
            // OSXMountPoint turns the file into a VolumeDescriptor, which then goes to the media
            // manager with the kind WORKSPACE.
            VolumeDescriptor volume = OSXMountPoint.resolve(file);
            mediaManager.getOrCreateVolume(volume, VolumeKind.WORKSPACE);
        } catch (IOException e) {
            // An IOException from resolving or creating the volume is rethrown wrapped in
            // FsException.
            throw new FsException(e);
        }
    }
}
