/*
 * Runs an update check as a scheduled task and reports the result in dialogs. actionPerformed
 * wraps a new CheckForUpdates callable in a task whose CheckForUpdatesListener publishes activity
 * and, once the check is done, calls showResult with the dialog parent. showResult compares the
 * fetched version with the running one. It then offers a download, or, when showUpToDate is set,
 * confirms that nothing newer exists. isEnabled reads the shared CheckForUpdates.inProgress flag,
 * so the action is disabled while that flag is true.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.CheckForUpdates;
import de.lanteno.mediatool.CheckForUpdates.VersionResource;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.ActivityBus;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.DialogResult;
import de.lanteno.tasks.Task;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CheckForUpdatesMenuAction extends AbstractAction implements CheckForUpdatesAction {


    @Inject
    SwingApplication versionProvider;

    @Inject
    ActivityBus activityReporter;
    
    @Inject
    SchedulerService scheduler;
    
    /**
     * False by default. An up-to-date result then shows no dialog, and only failures reach the
     * activity bus.
     */
    boolean showUpToDate = false;
    
    @Override
    public void actionPerformed(ActionEvent e) {

        Window parent = SwingEvents.findWindow(e);
        // Without an owning window, the Swing shared root frame is used as the dialog parent.
        if (parent == null) {
            parent = JOptionPane.getRootFrame();
        }
        
        CheckForUpdates checkForUpdates = new CheckForUpdates();
        Scheduler taskScheduler = scheduler.getScheduler();
        Task<VersionResource> runner = taskScheduler.configureCallable(checkForUpdates)
               .withListener(new CheckForUpdatesListener(this, parent))
               .get();
            
        taskScheduler.submitTask(runner);
    }

    final void showResult(Window parent, VersionResource version) {
        
        // versionProvider.createView() gives the running version. The outdated dialog is shown
        // only when the fetched version isNewerThan it.
        if (version.getVersion().isNewerThan(versionProvider.createView())) {

            log.debug("New version available: {} (currently using {})",version.getVersion(),versionProvider.createView());
            
            BaseDialog<Void> dialog = new OutdatedVersionDialog(this, parent, Resources.getString("CheckForUpdatesDialog.Outdated.Title"), Dialog.ModalityType.APPLICATION_MODAL, new DialogOption[]{DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON}, version);
            dialog.setOkText(Resources.getString("CheckForUpdatesDialog.Outdated.Download"));
            dialog.setCancelText(Resources.getString("CheckForUpdatesDialog.Outdated.Later"));
            
            DialogResult answer = dialog.showAndGetResult();
            // Only the OK button, labelled as a download, opens the download URL in the system
            // browser; cancel does nothing further.
            if (answer == DialogResult.OK) {
                try {
                    Desktop.getDesktop().browse(new URI(version.getDownloadUrl()));
                } catch (Exception ex) {
                    log.warn("Could not open parse and open download url {}",version.getDownloadUrl());
                }
            }
            
        } else {
            
            log.debug("Software up-to-date: {}",version.getVersion());
    
            // An up-to-date result gets a dialog only when showUpToDate is set; otherwise it is
            // just logged.
            if (showUpToDate) {
                
                BaseDialog<Void> dialog = new UpToDateDialog(this, parent, Resources.getString("CheckForUpdatesDialog.UpToDate.Title"), Dialog.ModalityType.APPLICATION_MODAL, DialogOption.OK_BUTTON);
                dialog.setOkText(Resources.getString("CheckForUpdatesDialog.UpToDate.Close"));
                dialog.showAndGetResult();
            }
        }
    }

    public boolean getShowUpToDate() {
        return showUpToDate;
    }
    
    @Override
    public void setShowUpToDate(boolean showUpToDate) {
        this.showUpToDate = showUpToDate;
    }

    
    @Override
    public boolean isEnabled() {

        return ! CheckForUpdates.inProgress.get();
    }
}
