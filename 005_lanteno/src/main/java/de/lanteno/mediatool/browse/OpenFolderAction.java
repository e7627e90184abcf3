package de.lanteno.mediatool.browse;

import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderKind;
import de.lanteno.mediatool.navigator.NavigatorSection;
import de.lanteno.mediatool.views.BrowseView;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.content.Folder;

import de.lanteno.content.RegularFile;

import java.awt.event.ActionEvent;

/**
 * Navigates the browser to the parent directory of the first current item.
 */
class OpenFolderAction extends BaseAction {

    final ItemContextMenu owner;

    OpenFolderAction(ItemContextMenu owner, String actionName) {
        super(actionName);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final RegularFile item = owner.currentItem.first();
        final Folder directory = item.getParent();
        final MediaProvider mediaProvider = owner.mediaProcessor.getProvider(directory.getLocation());
        // Does nothing when no provider is registered for the directory location.
        if (mediaProvider != null) {
            // Workspace providers map to the workspace section; every other kind maps to removable
            // devices.
            final NavigatorSection section = mediaProvider.getKind() == ProviderKind.WORKSPACE
                    ? NavigatorSection.WORKSPACE
                    : NavigatorSection.REMOVABLE_DEVICES;

            final String path = owner.transferService.buildPath(section, mediaProvider,
                    directory.getPath().toString());

            final BrowseView view = new BrowseView(path);
            ItemContextMenu.log
                    .debug("Opening folder by going to {}", view);
            owner.navigator.publish(view);
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled state follows the browse selection, while actionPerformed reads the current
        // item.
        return !owner.selection.isEmpty();
    }

}
