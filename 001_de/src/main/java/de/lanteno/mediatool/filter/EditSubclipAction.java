/*
 * Opens the marker editor for the single selected subclip. actionPerformed derives a start-time
 * offset and a duration from the panel's technical metadata. It hands them, with the panel's frame
 * rate, metadata source and name, to an EditMarkerActionImpl fetched from the selection provider,
 * and runs that with the same event. The action is enabled exactly while one item is selected.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.dialogs.EditMarkerActionImpl;
import de.lanteno.mediatool.export2.MarkerContextInfo;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SelectionModel;

import java.awt.event.ActionEvent;

class EditSubclipAction extends SelectionBoundAction {

	final AVMetaDataPanel subclipPanel;

	 EditSubclipAction(final AVMetaDataPanel subclipPanel, final SelectionModel selectionModel) {
		 super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getText("AVMetaDataPanel.Tabs.Subclips.Actions.Edit")}),  selectionModel, subclipPanel.actionFactory);
		 this.subclipPanel = subclipPanel;
	 }

	 @Override
	public void actionPerformed(ActionEvent e) {
		Sequence selection = model.selection();

		 // Repeats the enabling rule, so a click with zero or several selected items does nothing.
		 if (selection.size() == 1) {
			long zeroOffset = StartTimes.getStartTime(subclipPanel.technicalMetadata, subclipPanel.settings.getBoolean("zeroBasedTimeCode"));
			// The media's duration in ticks of the panel's time base, as the marker list's editor
			// gets it.
			final long videoFrameRate = subclipPanel.createFrameRate().convert(RationalTime.of(subclipPanel.technicalMetadata.getDuration()));

			 selectionProvider.getActionInstance(EditMarkerActionImpl.class,
					 selection.first(),
					 subclipPanel.createFrameRate(),
					 subclipPanel.metadataSource,
					 subclipPanel.getName(),
					 MarkerContextInfo.of(zeroOffset,
							 videoFrameRate
                     )
             ).actionPerformed(e);

		 }
	 }

	@Override
	public void onSelectionChanged(Sequence previousSelection, Sequence newSelection) {
		setEnabled(newSelection != null && newSelection.size() == 1);
	}

	@Override
	public void changed(Object oldValue, Object newValue) {
		// Forwards generic change notifications; the casts expect the observed values to be
		// Sequence instances or null.
		onSelectionChanged((Sequence) oldValue, (Sequence) newValue);
	}

}
