/*
 * Answers the ready-to-quit event by counting activities whose job schedule is running, waiting or
 * paused. A nonzero count shows the exit confirmation dialog, and only an OK result keeps the exit
 * decision true.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.Completion;
import de.lanteno.swing2.ReadyEvent;
import de.lanteno.swing2.ReadyListener;
import de.lanteno.media.components.activity.ActivityRecord;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogResult;

import java.util.List;

/**
 * Checks for running tasks before quitting.
 */
class ExitHandler implements ReadyListener
{
	final MediaTool tool;
	
	ExitHandler(MediaTool tool)
	{
		this.tool = tool;
	}
	
	@Override
	public void onReady(ReadyEvent e, Completion completion)
	{				
		// complete() runs on every path; cancel() is called before it only when confirmExit
		// returns true.
		if (confirmExit())
		{
			completion.cancel();
		}

		completion.complete();
	}
	
	private boolean confirmExit()
	{
		boolean doQuit = true;
		List<ActivityRecord> tasks = tool.actionFactory.getActivities();
		int activeTasks = 0;
		for(ActivityRecord a : tasks)
		{
			ExecutionState state = a.getDescriptor().getJob().getSchedule();
			// Only these three states count as active, so finished or other-state jobs never
			// trigger the prompt.
			if (state == ExecutionState.RUNNING || state == ExecutionState.WAITING || state == ExecutionState.PAUSED)
			{
				activeTasks++;
			}
		}
		// With no active tasks no dialog opens and the method returns true.
		if (activeTasks != 0) 
		{
			ButtonDialog<Void> dialog = new ExitConfirmDialog(this, 
					tool.mainWindow, 
					Resources.getText("ExitConfirmDialog.Title"), 
					activeTasks);
			dialog.setCancelText(Resources.getText("ExitConfirmDialog.DontExitButton"));
	        dialog.setOkText(Resources.getText("ExitConfirmDialog.ExitButton"));
			DialogResult result = dialog.showDialog();
			
			// Cancel or closing the dialog any other way counts as not quitting.
			if (result != DialogResult.OK)
			{
				doQuit = false;
			}
		}
		return doQuit;
	}
}
