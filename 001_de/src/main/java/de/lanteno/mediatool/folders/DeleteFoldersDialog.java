/*
 * Builds the body of the delete confirmation from the folders of the action that created it. One
 * folder gets a message naming it; several get a generic message plus a scrollable list of all
 * folder names.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class DeleteFoldersDialog extends ButtonDialog<Void>
{
    final DeleteFoldersAction action;

    DeleteFoldersDialog(DeleteFoldersAction action, Window owner, String title, ButtonType... buttons)
    {
        super(owner, title, buttons);

        this.action = action;
    }

    @Override
    protected void buildContent(Container contentPane)
    {
        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(4)));
        // Exactly one folder fills its name into the single-folder text with String.format; any
        // other count, zero included, uses the plural text.
        String message = this.action.folders.size() == 1
                             ? String.format(
                Resources.getText("DeleteFoldersDialog.Text.Single"),
                this.action.folders.first().getName())
                             : Resources.getText("DeleteFoldersDialog.Text.Multiple");

        JLabel label;

        label = new JLabel(message);
        contentPane.add(label, new CC().wrap());

        // The list shows one name per line, so folders A and B become "A", a line separator, then
        // "B". The pane has no border, grows horizontally, stays between 100 and 400 high, and is
        // at least 400 wide.
        if (this.action.folders.size() > 1)
        {
            final JScrollPane scrollPane;

            scrollPane = new JScrollPane(TextComponents.newTextAreaWithText(Joiner.on(LineSeparators.lineSeparator()).join(Iterables.transform(this.action.folders, Functions.nameFunction()))));
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            contentPane.add(scrollPane, new CC().growX().minHeight("100").maxHeight("400").minWidth("400"));
        }
    }
}
