/*
 * Application-modal OK/Cancel dialog whose header shows the model's status text and whose message
 * area shows the model's warning. It lists one checkbox per field the source kind supports, plus a
 * select-all box. Every control is bound to PasteMetadataModel properties, and a glass pane tracks
 * the model's calculating flag to block input during the duration check. The dialog result is the
 * model's FieldSelection, and fetching it writes the current choices to preferences.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import de.lanteno.app.actions.ActionRegistry;
import de.lanteno.border.RoundedBorder;
import de.lanteno.mediatool.GlassPane;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.async.DpiScaler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PasteMetadataDialog extends ButtonDialog {

	private final PasteMetadataModel model;

	@Inject
	public PasteMetadataDialog(Window parent, ActionRegistry registry, PasteMetadataModel model) {
		// Application modality blocks other windows until OK or Cancel; the model is stored for
		// buildContent to bind against.
		super(parent, Resources.getString("PasteMetadataDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);
		this.model = model;
	}

	@Override
	protected void buildContent(Container cp) {
		// the glass pane blocks input while durations are being compared
		setGlassPane(new GlassPane());
		// The initial state is applied by hand because the listener below fires only on later
		// changes, for example when the duration check is already running.
		getGlassPane().setVisible(model.getCalculatingProperty().get());
		model.getCalculatingProperty().addListener((observable, oldValue, newValue) -> getGlassPane().setVisible(newValue));
		model.getWarningMessage().addListener((observable, oldValue, newValue) -> setMessage(newValue));
		// Shows the warning computed before the listener was attached.
		setMessage(model.getWarningMessage().get());

		cp.setLayout(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columns(6)));

		JPanel hp = new JPanel(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columns(6)));
		hp.setBackground(ThemeConstants.getColor(ThemeConstants.DARK_GRAY, false));

		JLabel l = new JLabel();
		// The label spans all six columns and gets a DPI-scaled minimum height of 60, so short
		// status text does not shrink the header.
		hp.add(l, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
		l.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.gap / 2, 0, LayoutConstants.gap / 2));

		hp.setBorder(new RoundedBorder(5, 1, true, true));
		cp.add(hp, BorderLayout.NORTH);

		Bindings2.bindText(l, model.getStatusMessage());
		// Repacking is deferred with invokeLater so the dialog resizes after the new text has
		// reached the label.
		model.getStatusMessage().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(this::pack));

		JPanel panel = new JPanel();
		FormBuilder pb = FormBuilder.create().withLayout(FormLayout.MINI_2_COLUMN_LAYOUT_WITH_SHORT_LABELS).withPanel(panel).withBundle(Resources.getBundle());
		pb.setTitle((String) null);

		// Fields come from the source kind, but a box is enabled only if at least one target kind
		// supports the field, so unusable fields appear greyed out.
		for (MetadataField field : model.getSupportedFields()) {
			JCheckBox x = new JCheckBox(Resources.getString("PasteMetadataDialog.Field." + field.name()));
			Bindings2.bindSelected(x, model.getFieldProperty(field));
			x.setEnabled(model.isFieldSupported(field));
			pb.addRow(x);
		}
		pb.newRow();

		JCheckBox x = new JCheckBox(Resources.getString("PasteMetadataDialog.SelectAll"));
		// Toggling this box makes the model set every target-supported field flag to the same
		// value.
		Bindings2.bindSelected(x, model.getSelectAllProperty());
		pb.addRow(x);

		pb.finish();
		cp.add(panel, "span");

	}

	protected FieldSelection getFields() {
		return model.getSelection();
	}

	@Override
	protected Object getResult() {
		return getFields();
	}
}
