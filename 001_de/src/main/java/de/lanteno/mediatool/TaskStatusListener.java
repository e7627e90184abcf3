/*
 * Keeps the status bar's progress bar and task label in step with the activity manager. Every
 * added, updated or removed activity triggers a full recount of the manager's current records on
 * the Swing event thread. The label text is then rebuilt from localized format strings filled with
 * the counts.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.activity.ActivityListener;
import de.lanteno.media.components.activity.ActivityRecord;
import de.lanteno.scheduling.Task;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class TaskStatusListener implements ActivityListener {

    final JProgressBar progressBar;
    final JLabel statusLabel;
    final MainWindow mainWindow;

    TaskStatusListener(MainWindow mainWindow, JProgressBar progressBar, JLabel statusLabel) {
        this.mainWindow = mainWindow;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
    }

    private void refreshStatus() {
        JProgressBar progressBar = this.progressBar;
        JLabel statusLabel = this.statusLabel;
        // invokeLater ensures Swing components are touched only on the event thread, whichever
        // thread delivers the listener call. The activity list is read when this task runs, not
        // when the event fired.
        SwingUtilities.invokeLater(() -> {
            List<ActivityRecord> tasks = this.mainWindow.taskQueue.getActivities();
            int numRunning = 0;
            int numWaiting = 0;
            ActivityRecord runningRecord = null;

            // numRunning counts records whose task reports isFinished and keeps the last such
            // record for the percentage; numWaiting counts records whose task reports
            // isRunningTask.
            for (ActivityRecord record : tasks) {
                Task task = record.getDescriptor().getJob();
                if (task.isFinished()) {
                    ++numRunning;
                    runningRecord = record;
                }

                if (task.isRunningTask()) {
                    ++numWaiting;
                }
            }

            this.mainWindow.log.debug("numRunning {}, numWaiting\u00a0{}", numRunning, numWaiting);
            if (numRunning > 0) {
                progressBar.setVisible(true);
                StringBuilder builder = new StringBuilder();
                String runningText = String.format(numRunning > 1 ? Resources.getText("StatusBar.RunningTasksMessage") : Resources.getText("StatusBar.RunningTaskMessage"), numRunning);
                builder.append(runningText);
                if (numRunning == 1) {
                    // The percentage appears only when exactly one record is counted. Null
                    // progress gives 0, negative values clamp to 0 and fractions are cut off, so
                    // 42.7 gives " (42%)".
                    Double progress = runningRecord.getProgress();
                    int percent = progress != null ? Math.max(progress.intValue(), 0) : 0;
                    builder.append(" (" + percent + '%' + ")");
                }

                if (numWaiting > 0) {
                    builder.append(", ").append(String.format(numWaiting > 1 ? Resources.getText("StatusBar.WaitingTasksMessage") : Resources.getText("StatusBar.WaitingTaskMessage"), numWaiting));
                }

                statusLabel.setText(builder.toString());
                statusLabel.setVisible(true);
            } else {
                // When no record is counted, both the bar and the label are hidden, even if
                // numWaiting is above zero.
                progressBar.setVisible(false);
                statusLabel.setVisible(false);
            }

        });
    }

    @Override
    public void onActivityAdded(ActivityRecord task) {
        this.refreshStatus();
    }

    @Override
    public void onActivityUpdated(ActivityRecord task) {
        this.refreshStatus();
    }

    @Override
    public void onActivitiesRemoved(String... taskId) {
        this.refreshStatus();
    }
}
