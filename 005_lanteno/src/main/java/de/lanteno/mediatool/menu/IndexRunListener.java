/*
 * Watches indexing task events for a StabilityTestThread. On each finished run it advances the
 * thread's run count, compares the browse model's item count with the expected size, and releases
 * the thread's latch. It writes the thread's stopped flag and runCount directly, and the thread
 * reads them in its loop.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.media.components.mediamanager.IndexingState;
import de.lanteno.media.components.mediamanager.IndexingTask;
import de.lanteno.mediatool.browse.LibraryModel;

class IndexRunListener extends AbstractEventListener<IndexingTask>{

    final int maxRuns;
    final int expectedSize;
    final StabilityTestThread thread;

    IndexRunListener(StabilityTestThread thread, int maxRuns, int expectedSize) {
        this.maxRuns = maxRuns;
        this.expectedSize = expectedSize;
        this.thread = thread;
    }

    @Override
    public void onEvent(IndexingTask indexingTask) {
        // Only FINISHED events count. Events in any other state leave the thread waiting.
        if (indexingTask.getState() == IndexingState.FINISHED) {
            thread.action.submenu.logger.info("indexing run " + thread.runCount + " finished");
            thread.runCount++;
            // With maxRuns 3, the third finished run makes runCount 3 and sets stopped. The size
            // check below still runs for that round.
            if (thread.runCount >= maxRuns){
                thread.action.submenu.logger.info("stopping after " + thread.runCount + " runs");
                thread.stopped = true;
            }

            // check size
            int size = thread.action.submenu.components.get(LibraryModel.class).getBrowsePanel().getItemModel().getItemCount();
            // Each check runs only while its flag is set. A size that differs in either direction
            // stops the test, and only one direction is logged per run.
            if (thread.checkTooLarge && size > expectedSize){
                thread.action.submenu.logger.info("found incorrect model size (too large) " + size + " > " + expectedSize);
                thread.stopped = true;
            } else if (thread.checkTooSmall && size < expectedSize){
                thread.action.submenu.logger.info("found incorrect model size (too small) " + size + " < " + expectedSize);
                thread.stopped = true;
            }
            // The latch is counted down even when stopping, so the waiting thread wakes up and
            // sees stopped.
            thread.latch.countDown();
        }
    }
}
