/*
 * Archives the folders selected in the navigator tree. It converts the selected tree paths to
 * folders, opens the archive dialog with the first folder as its options and, on a non-null
 * request, hands every selected folder to the archiver.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import com.google.common.base.Preconditions;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.archiware.ArchiveRequest;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.archive.ArchiveDialogFactory;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.TreeSelections;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

public class SendToArchiwareNavigatorAction extends SelectionBoundAction<TreePath>
{
    private final Archiver archiverService;
    private final ArchiveDialogFactory dialogFactory;

    @Inject
    public SendToArchiwareNavigatorAction(
            SwingApplication registry,
            Navigator navigatorView,
            Archiver archiverService,
            ArchiveDialogFactory dialogFactory)
    {
        super(Resources.formatText("Actions.Ellipsify", Resources.getString("Navigator.Actions.SendToArchiwareP5")),
              navigatorView.getSelectionModel(), registry);
        this.archiverService = archiverService;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Window window = EventWindows.windowOf(event);
        // The tree paths are converted to folders before the emptiness check, so the check applies
        // to the converted list.
        List<Folder> locations = TreeSelections.toMediaList(model.selection());
        // An empty list throws IllegalArgumentException, so the dialog is never opened without a
        // folder for its options.
        Preconditions.checkArgument(!locations.isEmpty(), "navigator selection must not be empty");

        final ArchiveRequest target = dialogFactory.newDialogBuilder()
                .setWindow(window)
                .setOptions(locations.get(0))
                .get().showForResult();
        // A null request ends the action without archiving anything.
        if (target == null) {
            return;
        }

        // Copied into a List<FsNode> because the archiver takes FsNode, and Java generics do not
        // let a List<Folder> pass directly.
        final List<FsNode> selected = new ArrayList<>(locations);

        archiverService.archive(selected, target);
    }
}
