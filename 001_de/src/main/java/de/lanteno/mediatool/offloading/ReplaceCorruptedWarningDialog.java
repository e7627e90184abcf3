/*
 * Shows a scrollable warning after replacing corrupted files has been turned on, together with a
 * checkbox bound to the parent dialog's model. Ticking that checkbox sets the model's
 * do-not-show-again flag, which OffloadingDialog checks before it opens this warning again.
 */
package de.lanteno.mediatool.offloading;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.autocomplete.TextComponents;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class ReplaceCorruptedWarningDialog extends ButtonDialog {

    final OffloadingDialog dialog;

    ReplaceCorruptedWarningDialog(OffloadingDialog aParent, Window aOwner, String aTitle, ButtonType... aButtonTypes) {
        super(aOwner, aTitle, aButtonTypes);
        dialog = aParent;
    }

    @Override
    protected void buildContent(Container aContainer) {

        JCheckBox doNotShowCheckBox = new JCheckBox(Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.DoNotShowAgain"));
        // Binding straight to the parent's model makes the choice take effect at once, whichever
        // button closes this dialog.
        Bindings2.toggleSelectedBinding(doNotShowCheckBox, dialog.model.doNotShowWarningAgainProperty());

        JTextComponent message = TextComponents.newConfigurableTextArea( Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Content"), 38, 16, true, false );

        aContainer.setLayout(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(9)));
        // "skip 1" leaves the first layout column empty, and pushy lets the message take up the
        // extra height.
        aContainer.add(new JScrollPane(message), "skip 1, span, pushy");
        aContainer.add(doNotShowCheckBox, "newline, skip 1, span");
    }
}
