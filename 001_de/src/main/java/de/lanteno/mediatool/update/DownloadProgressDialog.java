/*
 * Shows a modeless dialog with a cancel button, a headline, a status label and a 0–100 progress
 * bar for a running download. Progress is kept in a float field, so setProgress or
 * setProgressAndStatus may be called before populateContent builds the widgets. populateContent
 * then starts the bar from the stored value, and later calls update the bar and label directly.
 */
package de.lanteno.mediatool.update;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProgressDialog extends UpdateDialogBase<UpdateAction> {

	private final static Logger log = LoggerFactory.getLogger(DownloadProgressDialog.class);

	private final String messageKey;

	/**
	 * Fraction of completion from 0 to 1, multiplied by 100 and truncated to an int for the bar;
	 * 0.375 shows as 37.
	 */
	private float progress = 0f;
	private JProgressBar progressBar;
	private JLabel statusLabel;

	DownloadProgressDialog(Window parent, String messageKey) {
		super(parent,
			Resources.getText("UpdateDialog.Update.Title"),
			Dialog.ModalityType.MODELESS,
			ButtonType.CANCEL_BUTTON);
		this.messageKey = messageKey;


		int height = getPreferredHeight();
		setMinimumSize(new Dimension(height, DpiScaler.scale(150)));
		setSize(height, DpiScaler.scale(150));
	}

	@Override
	protected void populateContent(JPanel panel) {
		JLabel headlineLabel = new JLabel(Resources.getText(messageKey + ".Content.Headline"));
		headlineLabel.setFont(ThemeConstants.FONT_LARGE);
		panel.add(headlineLabel, "span, growx, split, gapbottom " + DpiScaler.scale(5));

		statusLabel = new JLabel();
		panel.add(statusLabel, "gapleft " + DpiScaler.scale(10));

		progressBar = new JProgressBar(0, 100);
		progressBar.setValue((int) (progress * 100.0f));
		progressBar.setStringPainted(false);

		panel.add(progressBar, "newline, span, growx, pushy, ay top");
	}

	void setProgress(float progress) {
		setProgressAndStatus(progress, null);
	}

	void setProgressAndStatus(float progress, @Nullable String status) {
		this.progress = progress;
		// The widgets stay null until populateContent runs, so before that only the field is
		// updated.
		if (progressBar != null) {
			progressBar.setValue((int) (this.progress * 100.0f));
		}
		if (statusLabel != null) {
			// A null status clears the label to empty text, so setProgress also wipes any earlier
			// status.
			statusLabel.setText(status != null ? status : "");
		}
	}
}
