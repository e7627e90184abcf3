/*
 * Shows a modal update message with only an OK button: a headline and a wrapped text, both looked
 * up from resource keys built from messageKey. The text key is formatted with messageArgs, so the
 * same dialog class serves each update message that differs only in its key and arguments.
 */
package de.lanteno.mediatool.update;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateMessageDialog extends UpdateDialogBase<UpdateAction> {

	private final String messageKey;
	private final Object[] messageArgs;

	UpdateMessageDialog(Window parent, String messageKey, Object... messageArgs) {
		super(parent,
			Resources.getText("UpdateDialog.Update.Title"),
			Dialog.ModalityType.APPLICATION_MODAL,
			ButtonType.OK_BUTTON);
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;

		int width = getPreferredHeight();
		setMinimumSize(new Dimension(width, DpiScaler.scale(150)));
		setSize(width, DpiScaler.scale(150));
	}

	@Override
	protected void populateContent(JPanel panel) {
		JLabel headlineLabel = new JLabel(Resources.getText(messageKey + ".Content.Headline"));
		headlineLabel.setFont(ThemeConstants.FONT_LARGE);
		panel.add(headlineLabel, "span, growx, gapbottom " + DpiScaler.scale(5));

		// pushy lets this row take the extra dialog height, and ay top keeps the text at the top
		// of that space.
		Component messageLabel = TextComponents.newSizedTextArea(Resources.formatText(messageKey + ".Content.Text", messageArgs), 5, 2);
		panel.add(messageLabel, "span, growx, pushy, ay top");
	}
}
