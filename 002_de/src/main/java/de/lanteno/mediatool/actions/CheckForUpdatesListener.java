/*
 * Turns the state changes of an update-check execution into activity events and shows the result
 * once the check finishes. Each change builds a new ActivityDescriptor for the run and publishes
 * through the owning action's activityReporter. On FINISHED it then reads the run's
 * VersionResource and queues action.showResult, with the stored window, on the event dispatch
 * thread.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.mediatool.CheckForUpdates.VersionResource;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.Execution;
import de.lanteno.scheduling.ExecutionListener;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.TaskState;

import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

class CheckForUpdatesListener implements ExecutionListener<VersionResource> {

 
    final Window window;
    final CheckForUpdatesMenuAction action;
    
    CheckForUpdatesListener(CheckForUpdatesMenuAction action, Window window) {
     
        this.action = action;
        this.window = window;
    }
    
    @Override
    public void onExecutionStateChanged(Execution<VersionResource> run, ExecutionState oldState, ExecutionState newState) {
    
        CheckForUpdatesAction.log.debug("New state in check for update run {}",newState);
        
        ActivityDescriptor activityDescriptor = new ActivityDescriptor(run, Resources.getString("CheckForUpdatesDialog.Activity.Description"), getClass().getSimpleName());
        
        switch (newState) {
            // Failures are published whatever showUpToDate says, so even a quiet check reports its
            // errors.
            case FAILED: 
                
                action.activityReporter.publish(ActivityEventFactory.endedWithError(activityDescriptor, Resources.getString("CheckForUpdatesDialog.Activity.Failure")));
                break;
                
            case WAITING:
                
                // The scheduled, started and ended events appear only when showUpToDate is set; a
                // check with it false publishes none of them.
                if (action.showUpToDate) {
                    action.activityReporter.publish(ActivityEventFactory.scheduled(activityDescriptor));
                }
                break;
                
            case RUNNING: 
                
                if (action.showUpToDate) {
                    action.activityReporter.publish(ActivityEventFactory.started(activityDescriptor));
                }
                break;
                
            case FINISHED: 
                
                if (action.showUpToDate) {
                    action.activityReporter.publish(ActivityEventFactory.ended(activityDescriptor));
                }
                
                try {
                    
                    VersionResource result = run.get();

                    // A null result shows no dialog.
                    if (result != null) {
                        
                        // show the result on the event dispatch thread
                        Window w = window;
                        // Swing dialogs must be built on the event dispatch thread, so showResult
                        // is queued there rather than called from the thread that runs this
                        // listener.
                        SwingUtilities.invokeLater(() -> action.showResult(w, result));
                    }
                } catch (InterruptedException | ExecutionException e1) {
                    // An interruption, or a failure inside the task, is only logged and no dialog
                    // is shown.
                    CheckForUpdatesAction.log.error("Exception while getting result of checkForUpdatesRun",e1);
                }
                
                break;
        }
    }

    /**
     * Task-level state changes are ignored; only execution states produce events.
     */
    @Override
    public void onTaskStateChanged(TaskState oldState, TaskState newState) {
    
        // NOP
    }
    
}
