/*
 * Keeps the status bar's spinner and task label in step with the activity monitor. Each add,
 * update or remove callback recomputes the whole summary from MainWindow's taskQueue instead of
 * applying the single change. The recount and all component updates run on the Swing event thread
 * through invokeLater. Counts of running and waiting tasks choose singular or plural resource
 * texts, and a lone running task also shows its progress percentage.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.activity.ActivityEntry;
import de.lanteno.media.components.activity.ActivityListener;
import de.lanteno.scheduling.Execution;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class TaskStatusListener implements ActivityListener {
    final JProgressBar progressMonitor;
    final JLabel taskStatus;
    final MainWindow mainWindow;

    TaskStatusListener(
        final MainWindow mainWindow, final JProgressBar progressMonitor, final JLabel taskStatus
    ) {
        this.mainWindow = mainWindow;
        this.progressMonitor = progressMonitor;
        this.taskStatus = taskStatus;
    }

    private void refreshStatus() {
        final JProgressBar progressBar = progressMonitor;
        final JLabel taskStatus = this.taskStatus;
        // Swing components must be changed on the event dispatch thread; invokeLater queues the
        // whole recount there, so the list is read when the task runs, not when the callback
        // fired.
        SwingUtilities.invokeLater(
            () -> {
                int numRunning = 0;
                int numWaiting = 0;
                ActivityEntry firstRunningTask = null;
                List<ActivityEntry> activities = mainWindow.taskQueue.getActivities();

                for (ActivityEntry task : activities) {
                    Execution activity = task.getActivity().getExecution();

                    // A task can count as both running and waiting. firstRunningTask ends up as
                    // the last running task found, and it is read only when exactly one task runs.
                    if (activity.isRunning()) {
                        numRunning++;
                        firstRunningTask = task;
                    }

                    if (activity.isWaiting()) {
                        numWaiting++;
                    }
                }
                mainWindow.log.debug("numRunning {}, numWaiting\u00a0{}", numRunning, numWaiting);

                if (numRunning > 0) {
                    progressBar.setVisible(true);
                    // Each resource text is a format pattern that takes the count.
                    String msg = numRunning > 1 ?
                            Resources.getString("StatusBar.RunningTasksMessage")
                            : Resources.getString("StatusBar.RunningTaskMessage");

                    StringBuilder message = new StringBuilder();
                    message.append(String.format(msg, numRunning));

                    if (numRunning == 1) {
                        // A null progress shows 0; otherwise intValue truncates, e.g. 42.7 shows
                        // (42%).
                        Double value = firstRunningTask.getProgress();
                        int percent = value != null ? value.intValue() : 0;
                        message.append(" (" + percent + "%)");
                    }

                    if (numWaiting > 0) {
                        String waitingMessageMask = numWaiting > 1 ?
                                Resources.getString("StatusBar.WaitingTasksMessage")
                                : Resources.getString("StatusBar.WaitingTaskMessage");
                        String waitingMessage = String.format(waitingMessageMask, numWaiting);
                        // Example: 2 running and 3 waiting gives the plural running text with 2,
                        // then a comma and the plural waiting text with 3.
                        message.append(", ").append(waitingMessage);
                    }

                    taskStatus.setText(message.toString());
                    taskStatus.setVisible(true);
                } else {
                    // With nothing running, both stay hidden even if tasks are waiting.
                    progressBar.setVisible(false);
                    taskStatus.setVisible(false);
                }
            }
        );
    }

    @Override
    public void onActivityAdded(final ActivityEntry task) {
        refreshStatus();
    }

    @Override
    public void onActivityUpdated(final ActivityEntry task) {
        refreshStatus();
    }

    @Override
    public void onActivitiesRemoved(final String... ids) {
        refreshStatus();
    }
}
