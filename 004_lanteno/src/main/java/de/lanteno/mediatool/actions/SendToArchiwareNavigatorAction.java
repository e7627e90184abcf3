package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.ArgumentChecks;
import de.lanteno.content.Folder;
import de.lanteno.media.components.archiving.ArchiverService;
import de.lanteno.media.components.archiving.ArchiverTarget;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.archiving.ArchiverDialogFactory;
import de.lanteno.mediatool.navigator.NavigatorSelections;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

/**
 * Sends the locations selected in the navigator to the archiver, using the target chosen in the
 * archiver dialog.
 */
public class SendToArchiwareNavigatorAction extends BaseAction<TreePath>
{
    private final ArchiverService archiverService;
    private final ArchiverDialogFactory dialogFactory;

    @Inject
    public SendToArchiwareNavigatorAction(
            SwingApplication registry,
            NavigatorViewPart navigatorView,
            ArchiverService archiverService,
            ArchiverDialogFactory dialogFactory)
    {
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getString("Navigator.Actions.SendToArchiwareP5")}),
              navigatorView.getDataSource(), registry);
        this.archiverService = archiverService;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Window window = EventWindows.windowOf(event);
        List<Folder> locations = NavigatorSelections.toLocations(dataSource.selection());
        // An empty selection throws here, before any dialog is shown.
        ArgumentChecks.requireNonEmpty(locations, "navigator selection must not be empty");

        // The dialog is preset with the first location only, but every selected location is
        // archived.
        final ArchiverTarget target = (ArchiverTarget) dialogFactory.newBuilder()
                .owner(window)
                .location(locations.get(0))
                .build().showForResult();
        // Null means the dialog was cancelled; nothing is archived.
        if (target == null) {
            return;
        }

        // Passes a new list holding the same locations.
        final List selected = locations.stream().map(el -> el).collect(Collectors.toList());

        archiverService.archive(selected, target);
    }
}
