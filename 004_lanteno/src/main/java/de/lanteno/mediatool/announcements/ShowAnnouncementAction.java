/*
 * Action that shows the remote announcement only when more than a week has passed since it was
 * last shown. actionPerformed reads the last showing from settings and records the current time.
 * If the announcement is due, it runs an AnnouncementFetcher through the task scheduler, with a
 * success callback that gets this action and the invoking window. showAnnouncement opens the
 * dialog modally and, after it returns, stores the recorded time as the new last showing. The
 * action is disabled while any fetch is in progress.
 */
package de.lanteno.mediatool.announcements;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.scheduling.TaskRunner;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.tasks.TaskHandle;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowAnnouncementAction extends AbstractAction {

    String lastShownKey = "lastAnnouncementShown";
    final static Logger logger = LoggerFactory.getLogger(ShowAnnouncementAction.class);
    private final TaskScheduler taskRunner;
    private final CustomConfigLoader store;
    private final SwingApplication config;
    /**
     * Set in actionPerformed and reused by isDue and showAnnouncement, so the stored timestamp is
     * the time of the click, not the time the dialog closed.
     */
    private OffsetDateTime currentTime;

    @Inject
    public ShowAnnouncementAction(SwingApplication config, TaskScheduler taskRunner, CustomConfigLoader store) {
        this.config = config;
        this.taskRunner = taskRunner;
        this.store = store;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {

        // Stored as epoch seconds and read as a UTC instant.
        long last = store.getSettings().getLong(this.lastShownKey);
        OffsetDateTime lastShown = Instant.ofEpochSecond(last)
                .atOffset(ZoneOffset.UTC);

        currentTime = OffsetDateTime.now(ZoneOffset.UTC);

        Window parent;
        // Falls back to the shared root frame when the event came from no window, so the dialog
        // always gets a parent.
        Window invokedFromWindow = EventWindows.getWindow(arg0);
        if (invokedFromWindow != null) {
            parent = invokedFromWindow;
        } else {
            parent = JOptionPane.getRootFrame();
        }

        if (isDue(lastShown)) {
            logger.debug("Showing announcement, last time shown was {}, now is {}", lastShown, currentTime);
            fetchAndShow(parent);
        } else {
            logger.debug("Not showing announcement, last time shown was {}, now is {}", lastShown, currentTime);
        }

    }

    private boolean isDue(OffsetDateTime lastShown) {
        // True only when more than a week has passed. Shown 10 days ago: now minus 7 days is 3
        // days after that, so it is due. Shown 5 days ago: it is not due.
        return currentTime.minusWeeks(1).isAfter(lastShown);
    }

    private void fetchAndShow(Window window) {
        AnnouncementFetcher task = new AnnouncementFetcher();
        TaskRunner runner = taskRunner.createRunner();
        TaskHandle result = (TaskHandle) runner
                .forTask(task).onSuccess(new AnnouncementCallback(this, window)).get();
        runner.run(result);
    }

    final void showAnnouncement(Window window, AnnouncementResource r) {

        logger.debug("Announcement available at {}", r.getUrl());
        ButtonDialog<Void> dialog = new AnnouncementDialog(this,
                window,
                Resources.getString("AnnouncementDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.RESIZABLE},
                r);

        dialog.setMinimumSize(DpiScaler.scaledDimension(780, 400));
        dialog.setPreferredSize(DpiScaler.scaledDimension(900, 580));
        dialog.setOkButtonText(Resources.getString("Actions.Close"));
        dialog.showDialog();

        // prevent re-showing announcement for a week
        store.getSettings().putLong(lastShownKey, currentTime.toEpochSecond());

    }

    @Override
    public boolean isEnabled() {
        return !AnnouncementFetcher.inProgress.get();
    }

}
