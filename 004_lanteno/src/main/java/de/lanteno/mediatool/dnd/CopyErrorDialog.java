/*
 * Shows one error message as a label in a button dialog. The caller supplies the buttons, and the
 * content is a single label placed by MigLayout.
 */
package de.lanteno.mediatool.dnd;

import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("unqualified-field-access")
class CopyErrorDialog extends ButtonDialog<Void> {
    
    final String message;
    final DropImportHandler owner;

    CopyErrorDialog(final DropImportHandler owner, final Window owningWindow, final String title, final ButtonType[] buttons, final String message) {
        super(owningWindow, title, buttons);
        this.owner = owner;
        this.message = message;
    }
    
    @Override
    protected void buildContent(final Container parent) {
        // fillX lets the layout use the dialog's full width. The empty AC keeps default column
        // constraints, and wrap ends the row after the label.
        parent.setLayout(new MigLayout(new LC().fillX(), new AC()));
        parent.add(new JLabel(message), new CC().wrap());
    }
}
