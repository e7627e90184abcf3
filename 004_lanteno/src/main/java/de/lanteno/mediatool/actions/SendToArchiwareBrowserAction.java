/*
 * Archives the files selected in the browser. It shows the archive dialog for the selection and,
 * unless the dialog returns no request, passes the files and the chosen request to the archiver.
 */
package de.lanteno.mediatool.actions;

import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.archiware.ArchiveRequest;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.archive.ArchiveDialogFactory;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SelectionModel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SendToArchiwareBrowserAction extends SelectionBoundAction<RegularFile>
{
    private final Archiver archiverService;
    private final ArchiveDialogFactory dialogFactory;

    @Inject
    public SendToArchiwareBrowserAction(
            SelectionModel<RegularFile> dataSource,
            SwingApplication registry,
            Archiver archiverService,
            ArchiveDialogFactory dialogFactory)
    {
        super(Resources.formatText("Actions.Ellipsify", Resources.getString("Browser.Actions.SendTo.ArchiwareP5")), dataSource, registry);
        this.archiverService = archiverService;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Window window = EventWindows.windowOf(event);
        // The selection is copied into a list, so the dialog and the archiver get the same items.
        List<RegularFile> selection = Lists.newArrayList(model.selection());

        final ArchiveRequest target = dialogFactory.newDialogBuilder()
                .setWindow(window)
                .setItems(selection)
                .get().showForResult();
        // A null request from the dialog ends the action without archiving anything.
        if (target == null) {
            return;
        }

        // A second list is built because Java generics do not accept a List<RegularFile> as a
        // List<FsNode>; the files and their order are unchanged.
        final List<FsNode> selected = new ArrayList<>(selection);

        archiverService.archive(selected, target);
    }
}
