/*
 * Reports an unexpected error. It logs the error, then shows an ErrorDialog that has a
 * Close-labelled OK button and a left-aligned button bound to the application's SendFeedbackAction
 * for that throwable. showError only supplies the default title. The dialog is built and shown on
 * the event dispatch thread, and is queued there when the caller is on any other thread.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.actions.SendFeedbackAction;
import de.lanteno.swing2.BaseSwingApplication;
import de.lanteno.swing.builder.ButtonAlignment;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorReporter {
	public static void showError(BaseSwingApplication application, Window parent, Throwable e) {
        showErrorWithTitle(
        		application,
        		parent,
                Resources.getString("ErrorDialog.DefaultTitle"),
                e
        );
    }

    public static void showErrorWithTitle(final BaseSwingApplication application, final Window parent, final String title, final Throwable e) {
    	// The feedback button's action comes from the application, so a null application fails
    	// here, before anything is logged.
    	Preconditions.checkNotNull(application);
        Logger log = LoggerFactory.getLogger(MediaTool.class);
        // Logged at once on the calling thread, even when the dialog itself is shown later.
        log.error("Unhandled error", e);
        
        Runnable r = () -> {
            ErrorDialog dialog = new ErrorDialog(parent, title, e);
            dialog.addButton(
                    new JButton(
                            application.getAction(
                                    SendFeedbackAction.class, 
                                    Resources.getString("ErrorDialog.ReportErrorButton.Text"), 
                                    e
                            )
                    ),
                    ButtonAlignment.LEFT
            );
            dialog.setOkText(Resources.getString("Actions.Close"));

            dialog.showAndGetResult();
        };

        // The dialog must be shown on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // invokeLater returns straight away, so a caller off the event thread does not wait
            // for the dialog.
            SwingUtilities.invokeLater(r);
        }

    }

}
