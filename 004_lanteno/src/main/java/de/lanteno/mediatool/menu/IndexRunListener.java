/*
 * Listens for indexing events on behalf of a StabilityRunner. After each finished run it counts
 * the run, compares the browser model size with the runner's expected size and counts down the
 * runner's done signal. It writes runCount and stopped directly on the owner, which is how the
 * runner learns the outcome.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.core.MessageListener;
import de.lanteno.media.components.mm.IndexingEvent;
import de.lanteno.media.components.mm.IndexingState;
import de.lanteno.mediatool.filter.BrowseViewPartState;

class IndexRunListener extends MessageListener<IndexingEvent> {

    final StabilityRunner owner;

    IndexRunListener(final StabilityRunner parent) {
        super();
        owner = parent;
    }

    @Override
    public void onMessage(final IndexingEvent msg) {
        // Events in any state other than FINISHED are ignored.
        if (msg.getState() == IndexingState.FINISHED) {
            // The logged number is read before the increment, so the first finished run is
            // reported as run 0.
            owner.action.submenu.logger
                    .info("indexing run " + owner.runCount + " finished");

            owner.runCount++;
            // Example: with maxRuns 3, the third finished run raises runCount to 3 and sets
            // stopped.
            if (owner.runCount >= owner.maxRuns) {
                owner.action.submenu.logger
                        .info("stopping after " + owner.runCount + " runs");
                owner.stopped = true;
            }

            final int mSize = owner.action.submenu.injector.getInstance(
                    BrowseViewPartState.class).getController().getModel().getSize();

            // Each bound is checked only when its flag is set. A mismatch in either direction also
            // sets stopped.
            if (owner.checkTooLarge && mSize > owner.expectedSize) {
                owner.action.submenu.logger
                        .info("found incorrect model size (too large) " + mSize
                                + " > " + owner.expectedSize);
                owner.stopped = true;
            } else if (owner.checkTooSmall && mSize < owner.expectedSize) {
                owner.action.submenu.logger
                        .info("found incorrect model size (too small) "
                                + mSize + " < " + owner.expectedSize);
                owner.stopped = true;
            }

            // Counted down on every finished event, whether or not the runner was stopped.
            owner.done.countDown();
        }
    }

}
