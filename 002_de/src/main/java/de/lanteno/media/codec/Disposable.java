package de.lanteno.media.codec;

/** Something whose resources can be disposed. */
public interface Disposable {

    /**
     * MediaBuffer calls this once, when its retain count reaches 0.
     */
    void dispose();
}
