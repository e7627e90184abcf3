/*
 * Modal dialog that asks for the name of a new folder under the model's current folder. Its OK
 * handler passes the work to CreateFolderWorker. The worker calls back createFolderResource to
 * build the target and uses the shared model to show progress and reload. layoutContent must run
 * before createFolderResource, because it creates nameField.
 */
package de.lanteno.mediatool.chooser;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.content.Folder;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NewFolderDialog extends ButtonDialog<Folder> {

	private static final Logger log = LoggerFactory.getLogger(NewFolderDialog.class);

	final FolderBrowserModel model;

	private JTextField nameField;

	public NewFolderDialog(
			Window owner,
			FolderBrowserModel folderBrowserModel) {
		super(owner, Resources.getString("NewFolderDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
				ButtonType.SHORT_MESSAGE,
				ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);

		model = folderBrowserModel;
	}

	@Override
	protected void layoutContent(Container contentPane) {

		contentPane.setLayout(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columns(8)));

		nameField = new JTextField();
		JLabel label = UI.createLabel(Resources.getString("NewFolderDialog.Labels.Name"));
		contentPane.add(label, UI.labelConstraints().span(2));
		// The label spans 2 of the 8 columns, and the field takes the rest of the row and
		// stretches.
		contentPane.add(nameField, new CC().span().growX());

		nameField.setText(Resources.getString("NewFolderDialog.TextFields.DefaultText"));
	}

	final Folder createFolderResource() {
		String text = nameField.getText();
		// An empty or null name yields null, which CreateFolderWorker treats as nothing to create,
		// though it still reloads the entries.
		if (Strings.isNullOrEmpty(text)) {
			return null;
		}
		return model.getCurrentFolder().resolve(text);
	}

	@Override
	protected void onOk() {
		// The worker is only started here; super.onOk runs at once without waiting for the folder
		// to exist.
		new CreateFolderWorker(this).execute();
		super.onOk();
	}
}
