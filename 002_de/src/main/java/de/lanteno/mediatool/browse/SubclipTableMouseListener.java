/*
 * Handles mouse clicks on the subclip marker table. A right click builds a popup with edit, delete
 * and Excel export actions for the selected markers, plus an export-as submenu that transcodes
 * each marker as its own source. A double click with a row selected plays that marker's time range
 * in the player. View row indexes are converted to model indexes before any marker is looked up,
 * because the table may be sorted or filtered.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.common.TimeRange;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.options.EncodingPreset;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.content.MediaType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.MenuBuilder;
import de.lanteno.mediatool.dialogs.DeleteMarkersAction;
import de.lanteno.mediatool.dialogs.EditMarkerAction;
import de.lanteno.mediatool.dialogs.ExportMarkerExcelAction;
import de.lanteno.mediatool.transcoding.OptionValue;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing2.ListSelection;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;

class SubclipTableMouseListener extends MouseAdapter {

	final JXTable table;
	final AVMetaDataPanel owner;

	SubclipTableMouseListener(AVMetaDataPanel owner, JXTable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (SwingEvents.isRightClick(e)) {
			JPopupMenu menu = new JPopupMenu();

			// With nothing selected, a right click selects the row under the pointer so the menu
			// acts on it; an existing selection is kept even if the click falls elsewhere.
			if (table.getSelectedRowCount() == 0) {
				int row = table.rowAtPoint(e.getPoint());
				if (row != -1) {
					table.getSelectionModel().setSelectionInterval(row, row);
				}
			}

			List<Marker2> selectedMarkers = new ArrayList<>();
			for (int row : table.getSelectedRows()) {
				selectedMarkers.add(owner.subclipTableModel.getMarkerAt(table.convertRowIndexToModel(row)));
			}
			// Editing is offered only when exactly one marker is selected.
			if (selectedMarkers.size() == 1) {
				menu.add(owner.actionFactory.create(EditMarkerAction.class, selectedMarkers.get(0),
					owner.getMediaItem(), owner.mediaFile, Resources.getString("AVMetaDataPanel.Tabs.Subclips.Actions.Edit"),
					owner,
					owner.getMediaItem().toTicks(owner.technicalData.getTrack().timebase)
				));
			}
			// Delete and Excel export are added even when the marker list is empty, for example
			// after a right click below the last row with nothing selected.
			menu.add(owner.actionFactory.create(DeleteMarkersAction.class, owner.mediaFile,
				new ListSelection<>(selectedMarkers)
			));
			menu.add(
				owner.actionFactory.getInstance().create(ExportMarkerExcelAction.class)
					.setItems(new ListSelection<>(owner.mediaFile))
					.setMarkers(new ListSelection<>(selectedMarkers))
			);
			if (selectedMarkers.size() > 0) {
 				JMenu exportAsMenu = new JMenu(Resources.getString("Player.Actions.ExportAs"));
 				{
					OptionValue val = new OptionValue();
					val.enabled = true;
					// Output file name template, giving each subclip a two-digit index.
					val.label = "${basename}-subclip-${index.twoDigit}.${extension}";

					TranscodingMenuBuilder builder2 = TranscodingMenuBuilder.buildMenu(owner.actionFactory,
							owner.metaDataProvider, SwingUtilities.getWindowAncestor(owner),	() -> {
								List<SourceItem> sources = new ArrayList<>();
								for (Marker2 selectedMarker : selectedMarkers) {
								SourceItem sourceItem = new SourceItem(owner.mediaFile, selectedMarker.getStart(),
									selectedMarker.getDuration());
								sourceItem.setAttribute("title", selectedMarker.getTitle());
								sources.add(sourceItem);
								}
								return new ListSelection<>(sources);
							},
						(EncodingPreset encodingPreset) -> {
							// Only presets whose stream types include video are listed.
							return encodingPreset.getStreamTypes().contains(MediaType.VIDEO);
							}, builderParams ->
								builderParams.sourceInfo().applyScaleMode(ScaleMode.GIVEN_LIMITS),
							val);
					MenuBuilder.populateMenu(builder2, exportAsMenu);
				}
 				menu.add(exportAsMenu);
			}
			menu.show(e.getComponent(), e.getX(), e.getY());

		} else {
			// A double click plays the lowest selected row, which is not necessarily the row
			// clicked.
			if (e.getClickCount() == 2) {
				int index = table.getSelectedRow();
				if (index >= 0) {
					Marker2 marker = owner.subclipTableModel.getMarkerAt(table.convertRowIndexToModel(index));
					AVMetaDataPanel.LOG.debug("playing subclip {}", marker);
					// Without a player panel the double click only logs.
					if (owner.playerPanel != null) {
						// The duration is converted to the video frame rate before the range is
						// built.
						owner.playerPanel.playSegment(TimeRange.of(marker.getStart(),
								marker.getDuration().convertToFrameRate(owner.getVideoFrameRate())));
					}
				}
			}
		}
	}
}
