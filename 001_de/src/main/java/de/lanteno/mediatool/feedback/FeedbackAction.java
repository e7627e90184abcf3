/*
 * Opens the feedback dialog from a menu or button action. The constructor fixes the action's label
 * and the report type and error the dialog will carry. Each time the action fires, it builds a new
 * presenter-backed dialog, owned by the window the event came from, then sizes and shows it.
 */
package de.lanteno.mediatool.feedback;

import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.JOptionPane;

public class FeedbackAction extends BaseAction {

    private final FeedbackPresenterFactory presenterFactory;
    private final ReportType reportType;
    private final Throwable error;

    @Inject
    public FeedbackAction(FeedbackPresenterFactory presenterFactory, ReportType reportType, @Ignored String actionName, @Ignored Throwable error) {
        // A null name falls back to the fixed label "Send Feedback", so callers that only report
        // an error need not supply one.
        super(actionName != null ? actionName : "Send Feedback");

        this.presenterFactory = presenterFactory;
        this.reportType = reportType;
        this.error = error;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = EventWindows.getWindow(e);
        // When the event cannot be traced to a window, the shared root frame from JOptionPane
        // becomes the owner, so the dialog always gets a non-null parent.
        Window rootWindow = (window != null ? window : JOptionPane.getRootFrame());

        FeedbackReporterDialog dialog = presenterFactory.createPresenterBuilder()
                .withError(error)
                .withOwner(rootWindow)
                .withReportType(reportType)
                .create();

        dialog.pack();
        dialog.showDialog();
    }
}
