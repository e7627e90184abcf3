/*
 * Navigates to the folder holding the first selected item. It maps the item's volume to a panel
 * type, lets the path builder form a path from panel, volume and folder path, and hands that path
 * to the place service as an activity request. isEnabled reports false for an empty selection.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.swing2.Sequence;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.content.Folder;

import de.lanteno.content.RegularFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.awt.event.ActionEvent;

public class OpenFolderAction extends BaseAction {

    private static final Logger log = LoggerFactory.getLogger(OpenFolderAction.class);

    final Sequence<ViewItem> selection;
    final PathBuilder transferService;
    final PlaceService navigator;

    public OpenFolderAction(String actionName, Sequence<ViewItem> selection, PathBuilder transferService,
                            PlaceService navigator) {
        super(actionName);
        this.selection = selection;
        this.transferService = transferService;
        this.navigator = navigator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the first selected entry is used, whatever the selection size.
        final RegularFile item = selection.first().getDetails();
        final Folder directory = item.getParent();
        final VolumeProvider mediaProvider = selection.first().getProvider();
        // Without a volume provider no path can be built, so nothing happens.
        if (mediaProvider != null) {
            // Workspace volumes open in the workspace panel; every other volume kind opens under
            // removable devices.
            final PanelType section = mediaProvider.getGroup() == VolumeKind.WORKSPACE
                    ? PanelType.WORKSPACE
                    : PanelType.REMOVABLE_DEVICES;

            final String path = transferService.buildPath(section, mediaProvider,
                    directory.getPath().toString());

            final ActivityRequest view = new ActivityRequest(path);
            log
                    .debug("Opening folder by going to {}", view);
            navigator.goTo(view);
        }
    }

    @Override
    public boolean isEnabled() {
        return !selection.isEmpty();
    }

}
