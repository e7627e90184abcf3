package de.lanteno.content;

/**
 * Hears a copy's progress: the bytes copied so far into the sink, and the end of the copy. Both do
 * nothing by default.
 */
public abstract class TransferAdapter {

    /** Called after each chunk; count is the number of bytes copied so far. */
    public void onProgress(ByteSource source, ByteSink target, long count) {
    }

    /** Called once all bytes are copied. */
    public void transferFinished(ByteSource source, CopyJob transfer) {
    }
}
