/*
 * Reacts to the final state of the announcement load task. A failure is only logged and the
 * last-shown time stays unchanged, so the weekly check remains due on the next trigger. On success
 * it fetches the task result and, if that result carries HTML, schedules showAnnouncement on the
 * Swing event thread.
 */
package de.lanteno.mediatool.announcements;

import com.google.common.base.Strings;

import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

class AnnouncementLoadListener implements StateListener<AnnouncementResource> {

    final Window owner;
    final AnnouncementAction parent;

    AnnouncementLoadListener(AnnouncementAction parent, Window owner) {
        this.parent = parent;
        this.owner = owner;
    }

    @Override
    public void onStateChanged(Task<AnnouncementResource> task, ExecutionState oldState, final ExecutionState newState) {
        AnnouncementAction.log.debug("New state in announcement loader {}", newState);

        switch(newState) {
            case FAILED:
                AnnouncementAction.log.warn("Retrieving announcement failed, trying again on next launch");
                break;

            case FINISHED:
                AnnouncementResource res = null;

                try {
                    // A null result is possible when another load was already running, because
                    // AnnouncementLoader.load then returns null without doing a request.
                    res = task.get();
                } catch (InterruptedException | ExecutionException e) {
                    AnnouncementAction.log.error("Exception while getting result of announcement loader", e);
                    break;
                }

                // Empty HTML also covers descriptors that are not yet available or are dated in
                // the future, since the loader returns those before fetching any HTML.
                if (res == null || Strings.isNullOrEmpty(res.getHtml())) {
                    AnnouncementAction.log.debug("No announcement yet, aborting");
                    break;
                }

                Window owner = this.owner;

                final AnnouncementResource theResource = res;
                // Swing components belong on the event dispatch thread, so the dialog is opened
                // through invokeLater instead of directly in this callback.
                SwingUtilities.invokeLater(() -> parent.showAnnouncement(owner, theResource));

                break;

            default:
                break;
        }
    }

    @Override
    public void onJobStateChanged(TaskState oldState, TaskState newState) {
        // nothing
    }
}
