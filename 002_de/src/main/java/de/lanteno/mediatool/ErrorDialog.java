/*
 * Dialog with only an OK button. It shows a throwable's message, when there is one, above a fixed
 * explanatory label, both stacked in a one-column panel.
 */
package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextChangeDebouncer;

import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class ErrorDialog extends BaseDialog<Void> {
	
    private final Throwable error;

    public ErrorDialog(Window parent, String title, Throwable e) {
        super(parent, title, DialogOption.OK_BUTTON);
        this.error = e;
    }

	@Override
	protected void layoutContent(Container pane) {
		JPanel panel = new JPanel(new MigLayout("wrap 1"));

        // The error passed to the constructor must not be null, because its message is read here
        // when the layout is built.
        String errorMsg = error.getMessage();
        // A null or empty message skips the details component, leaving only the fixed label.
        if (!Strings.isNullOrEmpty(errorMsg)) {
            JTextComponent details = TextChangeDebouncer.createMessageComponent(errorMsg);
            // Padding of 8 pixels above, 2 on each side and 10 below separates the message from
            // the label.
            details.setBorder(BorderFactory.createEmptyBorder(8, 2, 10, 2));
            details.setFont(Theme.LARGE_FONT);
            panel.add(details);
        }

        panel.add(new JLabel(Resources.getString("ErrorDialog.MainText")));

        pane.add(panel);		
	}

}
