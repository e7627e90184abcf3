/*
 * Builds the body of the delete confirmation. A single folder is named in the message itself.
 * Several folders get a generic message plus a scrollable list of their names, one per line.
 */
package de.lanteno.mediatool.folder;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.Folder;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class DeleteFoldersDialog extends BaseDialog<Void> {

    final DeleteFoldersAction action;

    DeleteFoldersDialog(DeleteFoldersAction action, Window owner,
                        String title, DialogOption... options) {
        super(owner, title, options);

        this.action = action;
    }

    @Override
    protected void layoutContent(Container contentPane) {

        contentPane.setLayout(new MigLayout(de.lanteno.swing.LayoutConstants.dialogLayout(),
                de.lanteno.swing.LayoutConstants.createRowConstraints(4)));

        // With one folder, the Single text is a format string whose placeholder receives the
        // folder's name; otherwise the Multiple text is used as it stands.
        String dialogText =
                action.folders.size() == 1 ? String.format(Resources.getString("DeleteFoldersDialog.Text.Single"), action
                        .folders.first().getName()) : Resources.getString("DeleteFoldersDialog.Text.Multiple");

        contentPane.add(new JLabel(dialogText), new CC().wrap());

        if (action.folders.size() > 1) {
            // Names are joined with the platform line separator, so folders "a" and "b" appear as
            // two lines in the text area.
            JScrollPane listScrollPane = new JScrollPane(TextComponents.createTextArea(Joiner.on(LineSeparators
                    .lineSeparator()).join(Iterables
                    .transform(action.folders, Functions.<Folder>nameFunction()))));

            listScrollPane.setBorder(BorderFactory.createEmptyBorder());

            // The list fills the width, stays at least 400 wide, and is held between 100 and 400
            // high so that long selections scroll.
            contentPane.add(listScrollPane, new CC().growX().minHeight("100").maxHeight("400").minWidth
                    ("400"));
        }
    }
}
