/*
 * Action labelled from the View.Actions.Focus.Subclips resource string; firing it only calls
 * focusSubclips on the injected browse view state.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.filter.ingest.IngestService;
import de.lanteno.app.core.ActionRegistry;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusSubclipsAction extends BaseAction<MediaItem> {

	private final BrowseViewPartState browseState;

	@Inject
	public FocusSubclipsAction(BrowseViewPartState browseState, IngestService ingestService, ActionRegistry actionRegistry) {
		super(Resources.getString("View.Actions.Focus.Subclips"), ingestService, actionRegistry);
		this.browseState = browseState;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		browseState.focusSubclips();
	}

}
