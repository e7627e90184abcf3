/*
 * Reacts to index events of the folders-removed type, and when the provider's root folder is among
 * the removals, passes that provider to the manager's hideIfUnavailable; every other event type is
 * ignored.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.mediatool.filter.BrowserPanelManager;

public class FoldersRemovedListener
        extends AbstractEventHandler<IndexEvent> {

    final BrowserPanelManager manager;

    public FoldersRemovedListener(final BrowserPanelManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(IndexEvent event) {
        if (event.getType().equals(IndexEventType.FOLDERS_REMOVED)) {
            // Expects at least one removed folder, and only the first one returned by the iterator
            // is compared with ROOT.
            if (FsPath.ROOT.equals(event.getRemovedFolders().iterator().next())) {
                manager.hideIfUnavailable(event.getProvider());
            }
        }
    }
}
