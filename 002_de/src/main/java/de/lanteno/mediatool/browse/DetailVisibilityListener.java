package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * On hide, it saves the audio/video panel's player filter classes and clears its overview. The
 * shown flag ignores a hide with no show before it.
 */
class DetailVisibilityListener extends ComponentAdapter {

	private boolean shown;
	final DetailPanel panel;

	DetailVisibilityListener(DetailPanel detailPanel) {
		panel = detailPanel;
	}

	@Override
	public void componentShown(ComponentEvent ev) {
		panel.logger.trace("component shown. current item {}, current panel {}", panel.currentItem, panel.currentPanel);
		shown = true;
	}

	@Override
	public void componentHidden(ComponentEvent ev) {
		panel.logger.trace("component hidden. current item {}, current panel {}", panel.currentItem, panel.currentPanel);
		if(shown) {
			if(panel.currentPanel != null && panel.currentPanel instanceof AVMetaDataPanel) {
				panel.logger.debug("ComponentHidden triggering player deactivation for {}, panel {}",
						panel.currentItem, System.identityHashCode(panel.currentPanel));
				PlayerController displayName = ((AVMetaDataPanel) panel.currentPanel).getDisplayName();
				if(displayName != null) {
					// Read back when PanelLoader builds the next audio/video panel.
					panel.savedFilterClasses = panel.collectFilterClasses(displayName);
					panel.logger.debug("storing filter option {}", panel.savedFilterClasses);
				}

				((AVMetaDataPanel) panel.currentPanel).clearOverview();
			}

		} else {
			panel.logger.warn("ComponentHidden before ComponentShown, ignoring");
		}
		// Reset so a second hide without a show in between is ignored.
		shown = false;
	}
}
