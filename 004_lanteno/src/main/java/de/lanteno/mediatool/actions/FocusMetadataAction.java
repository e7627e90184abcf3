/*
 * Moves focus to the metadata area through BrowseViewPartState. The action is registered as a
 * BaseAction over MediaItem.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.core.action.ActionRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.filter.ingest.IngestService;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusMetadataAction extends BaseAction<MediaItem> {

    private final BrowseViewPartState focusManager;

    @Inject
    public FocusMetadataAction(BrowseViewPartState focusManager, IngestService resolver, ActionRegistry actionRegistry) {
        // The IngestService and ActionRegistry are only handed to BaseAction; actionPerformed uses
        // neither of them.
        super(Resources.getString("View.Actions.Focus.Metadata"), resolver, actionRegistry);
        this.focusManager = focusManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.focusManager.focusMetadata();
    }
}
