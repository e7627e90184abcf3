/*
 * Asks whether to rewrite descriptive metadata for the action's current selection; OK is enabled
 * only while that checkbox is ticked. On OK it shows an indeterminate progress dialog sized to the
 * selection and starts a MetaDataRewriteWorker. The worker reads the checkbox, the action's store
 * and the logger through this dialog while it runs.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.swing2.Selection;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.BaseDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog controlling how to rewrite metadata.
 *
 */
class MetaDataMaintenanceDialog extends BaseDialog<Void>
{
	/**
	 * Read by the worker for each file, not just once at start.
	 */
	JCheckBox descriptiveCheckBox;

	/**
	 * Window that owns the progress dialog and any error dialog shown when the worker finishes.
	 */
	final Window owner;
	final MetaDataMaintenanceAction action;

	MetaDataMaintenanceDialog(final MetaDataMaintenanceAction action, final Window parent, final String title, final Window fileWindow)
	{
		super(parent, title);
		this.action = action;
		owner = fileWindow;
	}

	/**
	 * Ticking the checkbox enables OK and clearing it disables OK, because the checkbox is the
	 * only task offered.
	 */
	private void defaultFlags()
	{
		setOkEnabled(descriptiveCheckBox.isSelected());
	}

	@Override
	protected void layoutContent(final Container content)
	{
		setOkText("MetaDataMaintenanceDialog.Buttons.Start");
		content.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(4)));

		descriptiveCheckBox = new JCheckBox(Resources.getString("MetaDataMaintenanceDialog.Labels.CheckDescriptiveMetaData"));
		descriptiveCheckBox.setSelected(true);
		content.add(descriptiveCheckBox, new CC().span());
		descriptiveCheckBox.addItemListener(e -> defaultFlags());
	}

	@Override
	protected void onOk()
	{
		// The base OK handling runs first; the selection is then read from the action at this
		// point, not when the dialog opened.
		super.onOk();
		final Selection<RegularFile> selection = action.selection.selection();
		final ProgressDialog progress = new ProgressDialog(owner, Resources.getString("MetaDataMaintenanceDialog.ProgressDialog.Title"));
		progress.setIndeterminate(true);
		// The maximum matches the selection size because the worker reports one progress step per
		// file it publishes.
		progress.setMaximum(selection.size());
		progress.setMessage(Resources.getString("MetaDataMaintenanceDialog.ProgressDialog.Label"));
		progress.show();
		new MetaDataRewriteWorker(this, selection, progress).execute();
	}
}
