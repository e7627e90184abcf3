/*
 * Posted to the Swing event thread to clear the browse panel's index folder, then logs that the
 * clearing is done.
 */
package de.lanteno.mediatool.indexing;

class ClearIndexTask implements Runnable {
    final IndexingRunThread runner;

    ClearIndexTask(IndexingRunThread runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.index.getFolder().clear();
        runner.app.owner.log.info("clearing index done");
    }
}
