package de.lanteno.apple.frameworks.util;

/**
 * The size and writability of an audio object's property, as its GetPropertyInfo call reports
 * them.
 */
public class AudioPropertyInfo {

    private final int size;
    private final boolean writable;

    public AudioPropertyInfo(int size, boolean writable) {
        this.size = size;
        this.writable = writable;
    }

    public int getSize() {
        return size;
    }

    public boolean isWritable() {
        return writable;
    }
}
