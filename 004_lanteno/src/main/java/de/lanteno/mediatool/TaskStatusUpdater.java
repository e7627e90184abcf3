/*
 * Turns task registry callbacks into the status bar's left-side display. Each callback schedules a
 * recount of running and waiting tasks on the Swing event thread. That recount sets the arrow
 * progress bar and a label such as a running count, a percentage for a single task, and a waiting
 * count.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.tasks.Task;
import de.lanteno.media.components.tasks.TaskListener;
import de.lanteno.scheduling.TaskState;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class TaskStatusUpdater implements TaskListener {
    final JProgressBar progressBar;
    final JLabel statusLabel;
    final MainWindow owner;

    TaskStatusUpdater(final MainWindow owner, JProgressBar progressBar, JLabel statusLabel) {
        this.owner = owner;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
    }

    private void refreshStatus() {
        final JProgressBar bar = progressBar;
        final JLabel label = statusLabel;
        // Runs the recount on the Swing event thread whatever thread reports the change, since it
        // touches Swing components.
        SwingUtilities.invokeLater(() -> {
            List<Task> allTasks = owner.taskRunner.getTasks();
            int numRunning = 0;
            int numWaiting = 0;

            Task firstPercentTask = null;

            for (Task t : allTasks) {
                TaskState state = t.getJob().getState();
                if (state.isRunning()) {
                    numRunning++;
                    // This ends as the last running task, but its progress is only read when
                    // exactly one task runs, so it is then the only one.
                    firstPercentTask = t;
                }
                if (state.isWaiting()) numWaiting++;
            }

            owner.log.debug("numRunning {}, numWaiting\u00a0{}", numRunning, numWaiting);

            if (numRunning > 0) {
                bar.setVisible(true);

                StringBuilder text = new StringBuilder();

                // Chooses the singular or plural message by count. With 3 running and 2 waiting,
                // the text is the plural running message formatted with 3, then ", " and the
                // plural waiting message with 2.
                text.append(numRunning > 1
                        ? String.format(Resources.getString("StatusBar.RunningTasksMessage"), numRunning)
                        : String.format(Resources.getString("StatusBar.RunningTaskMessage"), numRunning));

                if (numRunning == 1) {
                    Double percent = firstPercentTask.getProgress();
                    // A missing or negative progress shows as 0, and intValue truncates, so 42.9
                    // shows as 42%.
                    text.append(" (" + Math.max(percent != null ? percent.intValue() : 0, 0) + "%)");

                }

                if (numWaiting > 0) {
                    text.append(", ")
                            .append(numWaiting > 1
                                    ? String.format(Resources.getString("StatusBar.WaitingTasksMessage"), numWaiting)
                                    : String.format(Resources.getString("StatusBar.WaitingTaskMessage"), numWaiting));
                }

                label.setText(text.toString());
                label.setVisible(true);
            } else {
                bar.setVisible(false);
                label.setVisible(false);
            }
        });
    }

    /**
     * Each callback recounts the whole task list, regardless of which task or URLs changed.
     */
    @Override
    public void taskUpdated(Task runningTask) {
        refreshStatus();
    }

    @Override
    public void taskRemoved(Task task) {
        refreshStatus();
    }

    @Override
    public void tasksChanged(String... urls) {
        refreshStatus();
    }
}
