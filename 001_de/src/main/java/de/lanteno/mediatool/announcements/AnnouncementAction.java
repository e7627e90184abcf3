/*
 * Decides, each time it is triggered, whether to fetch and show an announcement, and limits this
 * to roughly once per week. actionPerformed reads the epoch seconds of the last display from
 * settings and records the current UTC time in the shared now field. If more than a week has
 * passed, it submits an AnnouncementLoader task to the scheduler with an AnnouncementLoadListener
 * attached. The listener later calls showAnnouncement, which opens a modal dialog and then stores
 * now as the new last-shown time. The action reports itself as disabled while a load is running.
 */
package de.lanteno.mediatool.announcements;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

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

@SuppressWarnings("serial")
public class AnnouncementAction extends AbstractAction {

    String lastShownKey = "lastAnnouncementShown";
    final static Logger log = LoggerFactory.getLogger(AnnouncementAction.class);
    private final SwingApplication loader;
    private final SchedulerService scheduler;
    private final CustomConfigLoader settings;
    private OffsetDateTime now;

    @Inject
    public AnnouncementAction(SwingApplication loader, SchedulerService scheduler, CustomConfigLoader settings) {
        this.loader = loader;
        this.scheduler = scheduler;
        this.settings = settings;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        long lastShownEpochSeconds = settings.getSettings().getLong(lastShownKey);

        // Example: a stored value of 0 gives 1970-01-01T00:00Z, which is more than a week before
        // now, so the announcement is loaded.
        OffsetDateTime lastShownDate = Instant.ofEpochSecond(lastShownEpochSeconds).atOffset(ZoneOffset.UTC);
        now = OffsetDateTime.now(ZoneOffset.UTC);

        Window w = EventWindows.windowFor(e);
        // Falls back to the shared root frame when the event has no window, so the dialog still
        // gets an owner.
        Window owner = w != null ? w : JOptionPane.getRootFrame();

        if (shouldShow(lastShownDate)) {
            log.debug("Showing announcement, last time shown was {}, now is {}", lastShownDate, now);
            loadAnnouncement(owner);
        } else {
            log.debug("Not showing announcement, last time shown was {}, now is {}", lastShownDate, now);
        }
    }

    /**
     * Requires now to have been set by actionPerformed first. The isAfter test is strict: a last
     * display exactly 7 days ago gives false, while 7 days and one second ago gives true.
     */
    private boolean shouldShow(OffsetDateTime lastShownDate) {
        OffsetDateTime oneWeekAgo = now.minusWeeks(1);
        return oneWeekAgo.isAfter(lastShownDate);
    }

    private void loadAnnouncement(Window owner) {
        AnnouncementLoader loader = new AnnouncementLoader();

        Scheduler sched = scheduler.getScheduler();

        // Loading is handed to the scheduler rather than run here. The attached listener decides
        // from the task's final state whether showAnnouncement is called.
        sched.submit((ProgressTask) sched.configure(loader)
            .addListener(new AnnouncementLoadListener(this, owner))
            .get());
    }

    final void showAnnouncement(Window owner, AnnouncementResource resource) {
        log.debug("Announcement available at {}", resource.getUrl());

        ButtonDialog dialog = new AnnouncementDialog(this, owner, Resources.getText("AnnouncementDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
            new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.RESIZABLE }, resource);

        dialog.setMinimumSize(DpiScaler.scaledDimension(780, 400));
        dialog.setPreferredSize(DpiScaler.scaledDimension(900, 580));
        dialog.setOkText(Resources.getText("Actions.Close"));

        dialog.setVisible(true);
        // Runs only after setVisible returns on the application-modal dialog, so the timestamp is
        // saved only when a dialog was actually shown. It stores the now captured in
        // actionPerformed, not the time the dialog closed.
        settings.getSettings().putLong(lastShownKey, now.toEpochSecond());
    }

    @Override
    public boolean isEnabled() {
        // Tied to the loader's static running flag, so the action reads as disabled while any
        // announcement load is in progress.
        return !AnnouncementLoader.running.get();
    }
}
