package de.lanteno.mediatool.navigator;

import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog showing a single message with the given buttons.
 */
class MessageDialog extends ButtonDialog<Void> {
	
    /**
     * The dialog is typed Void, so it yields no result object of its own.
     */
    final String message;
    final FileDropHandler owner;

    /**
     * Creates a new message dialog.
     * @param owner				drop handler showing this dialog
     * @param parent			parent window
     * @param title				window title
     * @param buttonTypes		choices to be presented
     * @param message			message to show
     */
    MessageDialog(FileDropHandler owner, Window parent, String title, ButtonType[] buttonTypes, String message) {
    	super(parent, title, buttonTypes);
    	this.owner = owner;
    	this.message = message;
    }
    
    @Override
    protected void buildContent(Container messages) {
        // fillX lets the label row take the full dialog width.
        messages.setLayout(new MigLayout(new LC().fillX(), new AC()));
        // wrap ends the row, so the button area added by ButtonDialog is not placed beside the
        // label.
        messages.add(new JLabel(message), new CC().wrap());
    }
}
