/*
 * Builds the confirmation content for DeleteFoldersAction, reading the selection from the owning
 * action. One folder gives a message with its name formatted in. Several folders give a general
 * message plus a scrollable text area that lists each folder's display string on its own line.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.StringFunctions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class DeleteFoldersDialog extends StandardDialog<Void> {

    final DeleteFoldersAction owner;

    DeleteFoldersDialog(DeleteFoldersAction owner, Window parent, String title, DialogOption... options) {
        super(parent, title, options);

        this.owner = owner;
    }

    @Override
    protected void buildContent(Container container) {
        container.setLayout(new MigLayout(Layouts.defaultLayout(), Layouts.columns(4)));

        String message;

        // The single-folder text is a format string filled with the folder's name.
        if (owner.selection.size() == 1) {
            message = String.format(Resources.getMessage("DeleteFoldersDialog.Text.Single"), owner.selection.first().getName());
        }
        else {
            message = Resources.getMessage("DeleteFoldersDialog.Text.Multiple");
        }

        container.add(new JLabel(message), new CC().wrap());

        // The list appears only for two or more folders; its height is held between 100 and 400
        // and its width is at least 400.
        if (owner.selection.size() > 1) {
            JScrollPane pane = new JScrollPane(TextComponents.createTextArea(
                    Joiner.on(LineSeparators.lineSeparator()).join(Iterables.transform(owner.selection, StringFunctions.toDisplayString()))));
            // An empty border keeps the scroll pane from drawing a frame around the list.
            pane.setBorder(BorderFactory.createEmptyBorder());

            container.add(pane, new CC().growX().minHeight("100").maxHeight("400").minWidth("400"));
        }
    }
}
