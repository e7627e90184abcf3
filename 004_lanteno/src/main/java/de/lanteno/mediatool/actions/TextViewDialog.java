/*
 * Displays the text form of a FileSystemStatsWorker's results in a scrollable text area. The text
 * area fills the dialog's content panel, and the results text is read once, when the content is
 * built.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.swing.text.TextComponents.createTextArea;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

class TextViewDialog extends ButtonDialog<Void> {

    TextViewDialog(FileSystemStatsWorker dlg, Window owner, String title, Dialog.ModalityType modal, ButtonType...buttons) {

        super(owner, title, modal, buttons);

        statsDialog = dlg;
    }

    @Override
    protected void buildContent(Container panel) {

        panel.setLayout(new BorderLayout());

        // Reads results when the content is built, so the worker must have filled them before the
        // dialog is shown.
        JTextComponent c = createTextArea(statsDialog.results.toString(), 0, 0, false, false);
        StyleClasses.addStyleClasses(c, StyleClass.IS_DIALOG_ROOT_CONTENT);

        panel.add(new JScrollPane(c), BorderLayout.CENTER);
    }

    /**
     * Holds the worker despite its name; only its results field is used.
     */
    final FileSystemStatsWorker statsDialog;
}
