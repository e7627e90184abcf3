/*
 * Cleaner action that logs when a read-ahead buffer is collected while references are still
 * counted; it holds only the counter, so the buffer can still become unreachable.
 */
package de.lanteno.readahead;

public class LeakReporter implements Runnable {

    private final RefCounter refCounter;

    public LeakReporter(ReadAheadBuffer buffer) {
        this.refCounter = buffer.refCounter;
    }

    @Override
    public void run() {
        if (refCounter.getCount() > 0)
            ReadAheadBuffer.LOG.debug("!!! Leaking read ahead buffer with refCount [{}] !!!", refCounter.getCount());
    }

}
