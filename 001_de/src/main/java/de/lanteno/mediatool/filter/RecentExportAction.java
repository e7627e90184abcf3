package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.transcoding.PresetSettings;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * The subclip table's shortcut for "export as" with a recent preset: it builds the same export
 * entries as the table's context menu and runs the one under its key, for example
 * "ExportSubclipsItem.recent.0" for the most recently used preset. Nothing happens without a
 * selection or without such a preset.
 */
class RecentExportAction extends AbstractAction {
	final AVMetaDataPanel panel;
	final SelectionModel<Marker> selection;
	final PresetSettings settings;
	final String key;

	RecentExportAction(AVMetaDataPanel panel, SelectionModel<Marker> selection, PresetSettings settings, String key) {
		this.panel = panel;
		this.selection = selection;
		this.settings = settings;
		this.key = key;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Sequence<Marker> markers = selection.selection();
		if (markers == null || markers.isEmpty()) {
			return;
		}
		ActionMap2 exports = TranscodingMenuBuilder.buildMenuWithMode(panel.actionFactory, panel.model,
				SwingUtilities.getWindowAncestor(panel),
				AVMetaDataPanel.createMarkerListSupplier(panel.metadataSource, markers),
				AVMetaDataPanel.createStreamFilter(panel.player),
				p -> p.limitMode().setValue(LimitMode.GIVEN_LIMITS),
				"ExportSubclipsItem", settings, OutputMode.CONVERT);
		Action export = exports != null ? exports.get(key) : null;
		if (export != null) {
			export.actionPerformed(e);
		}
	}
}
