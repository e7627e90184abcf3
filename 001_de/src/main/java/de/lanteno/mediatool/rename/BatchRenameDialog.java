/*
 * Shows a batch-rename dialog with OK and Cancel, its OK button relabelled with a start text,
 * holding one file naming form. The constructor keeps the injected context and hands its options
 * to setButtonStates; buildContent gives the form that context's input files, settings and
 * options.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;

import net.miginfocom.swing.MigLayout;

public class BatchRenameDialog extends ButtonDialog<Preset>{
	private final PreviewDialogContext model;
	
	@Inject
	private PreviewComponents editor;

	@Inject
	public BatchRenameDialog(Window owner, final PreviewDialogContext model) {
		super(owner, Resources.getText("RenameItems.RenameDialog.Title"), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);

		this.model = model;
		setName("batchRenameDialog");
		setOkText(Resources.getText("BatchRenameDialog.Buttons.Start"));

		setButtonStates(model.getOptions());
	}

	@Override
	protected void buildContent(Container container) {
		container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout().fill()));

		// getResult is passed as a method reference, so the form reads the dialog result at the
		// moment it asks, not while the content is built.
		FileNamingForm fnf = editor.create()
				.setInputFiles(model.getInputFiles())
				.setSettings(model.getSettings())
				.setOptions(model.getOptions())
				.setFileSupplier(this::getResult)
				.create();

		container.add(fnf);
	}
}
