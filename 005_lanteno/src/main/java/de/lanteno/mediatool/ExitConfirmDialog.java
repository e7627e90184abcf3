/*
 * Confirmation dialog shown before quitting while tasks are unfinished. It renders one HTML label
 * whose headline depends on the task count, and leaves the buttons and the result to
 * StandardDialog.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstraints;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

class ExitConfirmDialog extends StandardDialog<Void> {

    final int taskCount;
    final QuitRequestHandler owner;

    ExitConfirmDialog(QuitRequestHandler owner, Window parent, String title, int unfinishedTasks) {
        super(parent, title);
        taskCount = unfinishedTasks;
        this.owner = owner;
    }

    @Override
    protected void layoutContent(Container contentPane) {

        contentPane.setLayout(new MigLayout(LayoutConstraints.defaultLayout(), LayoutConstraints.columnConstraints(6)));

        JLabel label = new JLabel();
        StringBuilder labelTextBuilder = new StringBuilder();
        labelTextBuilder.append("<html>");

        labelTextBuilder.append("<b>");
        // Counts of 0 or 1 use the singular message. Larger counts go through String.format, so 3
        // fills the message's placeholder with 3.
        if (taskCount <= 1) {
            labelTextBuilder.append(Resources.getMessage("ExitConfirmDialog.UnfinishedTaskText"));
        } else {
            labelTextBuilder.append(String.format(Resources.getMessage("ExitConfirmDialog.UnfinishedTasksText"), taskCount));
        }
        labelTextBuilder.append("</b>");
        labelTextBuilder.append(" - ");
        labelTextBuilder.append(Resources.getMessage("ExitConfirmDialog.ExitQuestion"));

        // Two breaks leave a blank line between the question and the explanation.
        labelTextBuilder.append("<br>");
        labelTextBuilder.append("<br>");
        labelTextBuilder.append(Resources.getMessage("ExitConfirmDialog.ConsequencesExplanation"));

        labelTextBuilder.append("</html>");
        label.setText(labelTextBuilder.toString());

        // MigLayout's bare span lets the label take the whole row of the column grid.
        contentPane.add(label, "span");
    }
}
