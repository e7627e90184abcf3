package de.lanteno.media.codec;

/** Listens for events on a buffer. */
public interface MediaBufferListener {

    /** Called by the cleaner of a buffer that carries data. */
    void onLeakCheck(LeakChecker leakChecker);

    /** Called when the data of a buffer has been disposed. */
    void onBufferReleased(MediaBuffer bufferRecord);

    /** Called when a buffer has been created, with its root parent or null. */
    void onBufferCopied(MediaBuffer newRecord, MediaBuffer sourceRecord);
}
