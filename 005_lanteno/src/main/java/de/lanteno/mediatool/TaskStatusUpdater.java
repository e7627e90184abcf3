/*
 * Keeps the status bar's job spinner and label in step with the task queue. Each listener
 * callback, whatever its arguments, posts a recount to the Swing event thread. The recount reads
 * the queue's task list at that moment and counts tasks by state. It then shows running work with
 * its waiting count, a summary of done and failed tasks, or the plain jobs label.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.tasks.TaskHandle;
import de.lanteno.media.components.tasks.TaskListener;
import de.lanteno.scheduling.TaskFuture;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class TaskStatusUpdater implements TaskListener {
	
	final JProgressBar progressBar;
	
	final JLabel statusLabel;

	final MainWindow owner;
	
	TaskStatusUpdater(MainWindow w, JProgressBar pb, JLabel jl) {
		this.progressBar = pb;
		this.statusLabel = jl;
		this.owner = w;
	}
	
	private void updateStatus() {
		final JProgressBar fProgress = progressBar;
		final JLabel fLabel = statusLabel;
		SwingUtilities.invokeLater(() -> {
			int numRunning = 0;
			int numWaiting = 0;
			int numDone = 0;
			int numFailed = 0;
			List<TaskHandle> handles = owner.taskQueue.getTasks();
			
			TaskHandle lastRunning = null;
			// States are tested independently, so a task reporting several states is counted in
			// each of them; lastRunning ends as the last running task in list order.
			for (TaskHandle th : handles) {
				TaskFuture runnable = th.getTask().getFuture();
				if (runnable.isRunning()) {
					numRunning++;
					lastRunning = th;
				}
				if (runnable.isWaiting()) {
					numWaiting++;
				}
				if (runnable.isDone()) {
					numDone++;
				}
				if (runnable.isFailed()) {
					numFailed++;
				}
			}
			owner.log.debug("numRunning {}, numWaiting {}, numDone {}, numFailed {}", numRunning, numWaiting, numDone, numFailed);
			if (numRunning > 0) {
				fProgress.setVisible(true);
				StringBuilder status = new StringBuilder();
				status.append(String.format(numRunning > 1 ? 
						Resources.getText("StatusBar.RunningTasksMessage") : 
							Resources.getText("StatusBar.RunningTaskMessage"), numRunning));
				// With exactly one running task, lastRunning is that task. Its progress is
				// truncated and negative values are shown as 0, so 42.7 gives " (42%)".
				if (numRunning == 1) {
					int percDone = (int) lastRunning.getProgress();
					if (percDone < 0) percDone = 0;
					status.append(" (").append(percDone).append("%)");
				}
				// Example: 2 running and 3 waiting give the plural running text formatted with 2,
				// then ", " and the plural waiting text formatted with 3.
				if (numWaiting > 0) {
					status
						.append(", ")
							.append(
								String.format(numWaiting > 1 ? Resources.getText("StatusBar.WaitingTasksMessage") : Resources.getText("StatusBar.WaitingTaskMessage"), 
										numWaiting));
				}
				fLabel.setText(status.toString());
				fLabel.setIcon(null);
			} else if (numDone > 0 || numFailed > 0) {
				fProgress.setVisible(false);
				List<String> info = new ArrayList<>();
				if (numDone > 0) {
					info.add(Resources.formatText("StatusBar.DoneTasksMessage", numDone));
				}
				if (numFailed > 0) {
					info.add(Resources.formatText("StatusBar.FailedTasksMessage", numFailed));
				}
				fLabel.setText(String.join(", ", info));
				fLabel.setIcon(MainWindow.TASKS_ICON);
			} else {
				fProgress.setVisible(false);
				fLabel.setText(Resources.formatText("Navigator.Activities.JOBS"));
				fLabel.setIcon(MainWindow.TASKS_ICON);
			}
		});
	}

	@Override
	public void taskAdded(TaskHandle th) {
		updateStatus();
	}

	@Override
	public void taskRemoved(TaskHandle th) {
		updateStatus();
	}

	@Override
	public void tasksChanged(String... reasons) {
		updateStatus();
	}
	
}
