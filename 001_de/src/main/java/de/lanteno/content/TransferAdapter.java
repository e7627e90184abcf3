package de.lanteno.content;

/**
 * Hears a copy's progress: its start, the bytes copied so far into the sink, and the end of the copy. All do
 * nothing by default.
 */
public abstract class TransferAdapter {

    /** Called once before the first byte is read. */
    public void transferStarted(ByteSource source, ByteSink target) {
    }

    /** Called after each chunk; count is the number of bytes copied so far. */
    public void onProgress(ByteSource source, ByteSink target, long count) {
    }

    /** Called once all bytes are copied. */
    public void transferFinished(ByteSource source, CopyJob transfer) {
    }
}
