/*
 * Swing action over a selection of regular files that opens the modal report options dialog, which
 * in turn starts the statistics worker. It also holds the logger that the dialog and the worker
 * reach through their action reference. Its static helpers give the statistics sections a
 * count-descending entry comparator and a null-tolerant display value.
 */
package de.lanteno.mediatool.preanalyze;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.content.RegularFile;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateReportActionImpl extends AbstractSelectionAction<RegularFile>
		implements CreateReportAction {
	
	Logger logger = LoggerFactory.getLogger(CreateReportAction.class.getName());

	public CreateReportActionImpl(
			@Nullable @DeprecatedMarker String shortDescription) {
		// A null description falls back to the localized default label.
		super(shortDescription != null ? shortDescription : Resources
				.getString("Browser.Actions.CreateReport"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Window eventWindow = SwingEvents.findWindow(e);
		
		new CreateReportDialog(
				this,
				SwingEvents.findWindow(e), 
				Resources.getString("CreateReportDialog.Title"),
				Dialog.ModalityType.APPLICATION_MODAL,
				new DialogOption[] { DialogOption.OK_BUTTON,
						DialogOption.CANCEL_BUTTON },
				eventWindow
			).showAndGetResult();
	}

	private static String valueOrUnknown(Object obj) {
		// firstNonNull returns obj when it is non-null and otherwise the localized Unknown text,
		// so a null value is displayed as that text instead of failing.
		return MoreObjects.firstNonNull(obj, Resources.getString("Unknown"))
				.toString();
	}
	
	static Comparator<Map.Entry<?, Integer>> byCountDescending() {
		return new EntryCountComparator();
	}
	
	static String displayValue(Object value) {
		return valueOrUnknown(value);
	}
}
