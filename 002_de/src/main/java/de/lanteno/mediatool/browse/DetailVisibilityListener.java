/*
 * Tracks whether an item detail panel is shown. On a hide that follows a show, and only when the
 * current view is an audio/video panel, it saves the player's filter classes into the panel and
 * resets that view's overview.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.AVMetaDataPanel;
import de.lanteno.mediatool.filter.ItemDetailPanel;
import de.lanteno.mediatool.controls.PlaybackController;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class DetailVisibilityListener extends ComponentAdapter {

	/**
	 * Pairs hide events with show events; a hide without a show before it is logged and ignored.
	 */
	private boolean shown;
	final ItemDetailPanel panel;

	public DetailVisibilityListener(ItemDetailPanel detailPanel) {
		panel = detailPanel;
	}

	@Override
	public void componentShown(ComponentEvent ev) {
		panel.log.trace("component shown. current item {}, current panel {}", panel.currentItem, panel.currentView);
		shown = true;
	}

	@Override
	public void componentHidden(ComponentEvent ev) {
		panel.log.trace("component hidden. current item {}, current panel {}", panel.currentItem, panel.currentView);
		if(shown) {
			// instanceof is already false for null, so this check alone selects audio/video views.
			if(panel.currentView != null && panel.currentView instanceof AVMetaDataPanel) {
				panel.log.debug("ComponentHidden triggering player deactivation for {}, panel {}",
						panel.currentItem, System.identityHashCode(panel.currentView));
				PlaybackController displayName = ((AVMetaDataPanel) panel.currentView).getPlayer();
				if(displayName != null) {
					// Read back when ItemLoadTask builds the next audio/video panel.
					panel.savedFilterClasses = panel.getFilterClasses(displayName);
					panel.log.debug("storing filter option {}", panel.savedFilterClasses);
				}

				((AVMetaDataPanel) panel.currentView).resetOverview();
			}

		} else {
			panel.log.warn("ComponentHidden before ComponentShown, ignoring");
		}
		// Cleared on every hide, so the next hide is acted on only after a new show.
		shown = false;
	}
}
