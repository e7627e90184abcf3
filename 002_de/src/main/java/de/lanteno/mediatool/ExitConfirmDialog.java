/*
 * Builds the dialog shown on quit while tasks are unfinished. Its content is one HTML label
 * spanning the MigLayout row: the bold task notice, then the exit question, then the consequences
 * text two line breaks below. QuitRequestHandler sets the OK and cancel captions, and BaseDialog
 * returns the result.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.LayoutConstants;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

class ExitConfirmDialog extends BaseDialog<Void> {

    final QuitRequestHandler quitHandler;
    final int taskCount;

    ExitConfirmDialog(final QuitRequestHandler quitHandler, final Window owner, final String title, final int taskCount) {
        super(owner, title);
        this.quitHandler = quitHandler;
        this.taskCount = taskCount;
    }

    @Override
    protected void layoutContent(final Container content) {
        content.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(6)));

        JLabel label = new JLabel();

        StringBuilder text = new StringBuilder();

        text.append("<html>");
        text.append("<b>");
        // A count of 0 or 1 uses the singular text. A count of 3 formats the plural text with 3 as
        // its argument.
        if (taskCount <= 1) {
            text.append(Resources.getString("ExitConfirmDialog.UnfinishedTaskText"));
        } else {
            text.append(String.format(Resources.getString("ExitConfirmDialog.UnfinishedTasksText"), taskCount));
        }
        text.append("</b>");
        text.append(" - ");
        text.append(Resources.getString("ExitConfirmDialog.ExitQuestion"));
        text.append("<br>");
        text.append("<br>");
        text.append(Resources.getString("ExitConfirmDialog.ConsequencesExplanation"));
        text.append("</html>");

        label.setText(text.toString());

        content.add(label, "span");
    }
}
