package de.lanteno.mediatool.rename;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogOptions;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.inject.Inject;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is simply responsible for layouting the one file naming form
 * and displaying a title for that.
 */
public class FileNamingDialog extends ButtonDialog<Void> {
	
	private static final Logger LOG = LoggerFactory.getLogger(FileNamingDialog.class);
	
	private NamingPreviewRequest model;
	private PreviewComponents editor;
	
	@Inject
	public FileNamingDialog(final Window owner, final String title,
			NamingPreviewRequest model, PreviewComponents editor) {
		super(owner, title, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
		
		this.model = model;
		this.editor = editor;
	}
	
	@Override
	protected void buildContent(Container container) {
		container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(12)));
		
		// A fresh tracker per build keeps change state local to this dialog instance.
		DialogOptions dt = new DialogOptions();
		List items = model.getInputFiles();
		RenameSettings base = model.getSettings();
		
		// The form gets the request's settings and this dialog's own tracker.
		FileNamingForm fnf = editor.create()
				.setInputFiles(items)
				.setOptions(dt)
				.setSettings(base)
				.setFileSupplier(this::getResult)
				.create();
		// "span" lets the form take the whole row of the layout.
		container.add(fnf, "span");
	}
}
