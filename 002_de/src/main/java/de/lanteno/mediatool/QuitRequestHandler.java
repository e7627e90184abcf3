/*
 * Handles the macOS quit request by counting running, waiting or paused activities in the job
 * queue. With none it quits at once; otherwise it asks through ExitConfirmDialog. Declining calls
 * cancelQuit, so the application stays open.
 */
package de.lanteno.mediatool;

import com.apple.eawt.AppEvent.QuitEvent;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import de.lanteno.media.components.activity.ActivityEntry;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogResult;

import java.util.List;

class QuitRequestHandler implements QuitHandler {

    final MediaTool mediaTool;

    QuitRequestHandler(final MediaTool mediaTool) {
        this.mediaTool = mediaTool;
    }

    @Override
    public void handleQuitRequestWith(final QuitEvent e, final QuitResponse response) {
        if (confirmExit()) {
            // Shutdown runs before performQuit so the bounds are stored and the scheduler,
            // injector and pool are released while the application still runs.
            shutdownApp();
            response.performQuit();
            return;
        }

        response.cancelQuit();
    }

    private void shutdownApp() {
        mediaTool.shutdown();
    }

    private boolean confirmExit() {
        List<ActivityEntry> activities = mediaTool.jobQueue.getActivities();
        int count = 0;
        for (ActivityEntry d : activities) {
            ExecutionState state = d.getActivity().getExecution().getState();
            // Activities in any other state are not counted and never trigger the confirmation.
            if (state == ExecutionState.RUNNING || state == ExecutionState.WAITING || state == ExecutionState.PAUSED) {
                count++;
            }
        }

        if (count == 0) {
            return true;
        }

        BaseDialog<Void> dialogTask = new ExitConfirmDialog(this, mediaTool.mainFrame, Resources.getString("ExitConfirmDialog.Title"),
                count);

        dialogTask.setCancelText(Resources.getString("ExitConfirmDialog.DontExitButton"));
        dialogTask.setOkText(Resources.getString("ExitConfirmDialog.ExitButton"));

        DialogResult r = dialogTask.showAndGetResult();

        // Any result other than OK keeps the application running.
        return r == DialogResult.OK;
    }
}
