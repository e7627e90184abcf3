/*
 * Asks for a feedback description and two attachment choices in a MigLayout form. On OK it starts
 * a FeedbackSender and then runs the base OK handling. The input fields are package-visible, the
 * owning action is kept in action, and the sender is handed this dialog.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextArea;

class FeedbackDialog extends BaseDialog<Void> {
    JTextArea descriptionArea;
    JCheckBox attachLogsBox;
    JCheckBox attachThreadDumpBox;
    Window dialogWindow = this;

    final DefaultSendFeedbackAction action;

    FeedbackDialog(DefaultSendFeedbackAction action, Window parent, String name, DialogOption... options) {
        super(parent, name, options);
        this.action = action;
    }

    @Override
    protected void layoutContent(Container content) {
        // Ten row constraints are created for the form grid.
        content.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));

        // Labels sit right-aligned across the first two columns. Content skips those two and spans
        // eight; fillHigh also grows horizontally with a minimum height of 50, and cc adds a top
        // gap of 10 before the first checkbox.
        CC rightGapCC = UI.rightAlignConstraints().span(2).alignY("top").newline();
        CC fillHigh = new CC().span(8).growX().minHeight("50");
        CC newSpan = new CC().skip(2).span(8).newline();
        CC cc = new CC().skip(2).span(8).newline().gapTop("10");

        content.add(new JLabel(Resources.getString("ShowFeedbackReporter.Texts.Description")), newSpan);
        JLabel label = UI.createFieldLabel(Resources.getString("ShowFeedbackReporter.Labels.Description"));
        content.add(label, rightGapCC);
        descriptionArea = new JXTextArea();
        JScrollPane c = new JScrollPane(descriptionArea);
        content.add(c, fillHigh);

        content.add(new JLabel(Resources.getString("ShowFeedbackReporter.Labels.Explanation")), newSpan);

        attachLogsBox = new JCheckBox(Resources.getString("ShowFeedbackReporter.Labels.AttachLogs"));
        // Both attachment choices start selected.
        attachLogsBox.setSelected(true);
        content.add(attachLogsBox, cc);

        attachThreadDumpBox = new JCheckBox(Resources.getString("ShowFeedbackReporter.Labels.AttachThreadDump"));
        attachThreadDumpBox.setSelected(true);
        content.add(attachThreadDumpBox, newSpan);

        setOkText(Resources.getString(""));
    }

    @Override
    public void onOk() {
        // FeedbackSender receives this dialog and is started before the base OK handling runs.
        new FeedbackSender(this).execute();
        super.onOk();
    }
}
