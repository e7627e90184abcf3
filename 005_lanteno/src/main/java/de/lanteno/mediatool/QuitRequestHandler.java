/*
 * Answers desktop quit requests. It counts unfinished tasks and, only if there are any, asks the
 * user through ExitConfirmDialog before letting the wrapped response quit or cancel.
 */
package de.lanteno.mediatool;

import de.lanteno.app.desktop.QuitResponseHandler;
import de.lanteno.media.components.tasks.TaskHandle;
import de.lanteno.scheduling.TaskState;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.util.List;

class QuitRequestHandler implements QuitHandler {
    final MediaTool tool;

    QuitRequestHandler(MediaTool mainTool) {
        tool = mainTool;
    }

    @Override
    public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
        // Both outcomes go through QuitResponseHandler, which receives the tool along with the
        // platform response.
        QuitResponseHandler realResponse = new QuitResponseHandler(tool, response);

        if (!confirmExit()) {
            realResponse.cancelQuit();
        } else {
            realResponse.performQuit();
        }
    }

    private boolean confirmExit() {
        List<TaskHandle> tasks = tool.mediaAccess.getTasks();
        int unfinishedTasks = 0;
        // Only RUNNING, WAITING and PAUSED count, and tasks in other states never hold up the
        // quit. Two running tasks and one paused task give 3.
        for (TaskHandle next : tasks) {
            TaskState state = next.getTask().getStatus().getState();
            if (state == TaskState.RUNNING || state == TaskState.WAITING || state == TaskState.PAUSED) {
                unfinishedTasks++;
            }
        }
        boolean done = unfinishedTasks == 0;

        if (done) {
            return true;
        } else {
            // Reached only with a count of 1 or more, because zero returned true above.
            ExitConfirmDialog dialog = new ExitConfirmDialog(this, tool.mainFrame, Resources.getText("ExitConfirmDialog.Title"), unfinishedTasks);
            dialog.setCancelButtonText(Resources.getText("ExitConfirmDialog.DontExitButton"));
            dialog.setOkButtonText(Resources.getText("ExitConfirmDialog.ExitButton"));

            DialogResult result = dialog.showDialog();
            // Any result other than OK, such as the don't-exit button, cancels the quit.
            return result == DialogResult.OK;
        }
    }
}
