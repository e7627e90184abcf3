/*
 * Builds one message from three parts and shows it in a scrolling text area: a localized intro,
 * the description of the scanner's validation log, and an extra paragraph when continuing is
 * offered. The caller chooses the buttons. The message is assembled in buildContent, so the log is
 * read when the dialog content is built, not when the dialog is constructed.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.browser.action.UnsupportedFilesScanner;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class InhomogeneousItemsDialog extends ButtonDialog<Void> {
	/**
	 * This scanner supplies validationLog, whose describe() text forms the middle of the message.
	 */
	final UnsupportedFilesScanner owner;
	final boolean offerContinue;
	
	public InhomogeneousItemsDialog(UnsupportedFilesScanner owner, Window owner2, String title, ButtonType[] buttonTypes, boolean offerContinue) {
		super(owner2, title, buttonTypes);
		this.owner = owner;
		this.offerContinue = offerContinue;
	}
	
    @Override
    protected void buildContent(Container container) {
    	StringBuilder message = new StringBuilder();
    	// The format argument is 0 when continuing is offered and 1 otherwise, so the intro text
    	// can differ between the two cases.
    	message.append(Resources.formatText("ItemsInhomogeneousDialog.Message", offerContinue ? 0 : 1));
    	// Two line separators leave a blank line between the parts of the message.
    	message.append(LineSeparators.getLineSeparators(2));
    	message.append(owner.validationLog.describe());
    	if(offerContinue) {
        	message.append(LineSeparators.getLineSeparators(2));
    		message.append(Resources.getText("ItemsInhomogeneousDialog.MessageContinue"));
    	}
    	// 50 and 15 are the size arguments passed to the text area factory.
    	JTextComponent component = TextComponents.newConfigurableTextArea(message.toString(), 50, 15, false, false);
    	StyleClasses.addStyleClasses(component, StyleClass.IS_DIALOG_ROOT_CONTENT);
    	container.add(new JScrollPane(component));
    }
}
