package de.lanteno.mediatool.filter;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The overview's embedded player: the shown item's video view. Clearing it leaves the player to
 * the panel's disposePlayer.
 */
class OverviewPanel extends JPanel {
	final AVMetaDataPanel owner;

	OverviewPanel(AVMetaDataPanel owner) {
		super(new BorderLayout());
		this.owner = owner;
	}

	void showItem(OverviewItem item) {
		removeAll();
		if (item.getPlayer().getRenderer() != null) {
			add((Component) item.getPlayer().getRenderer(), BorderLayout.CENTER);
		}
		refresh();
	}

	void reset() {
		removeAll();
		refresh();
	}

	void refresh() {
		revalidate();
		repaint();
	}
}
