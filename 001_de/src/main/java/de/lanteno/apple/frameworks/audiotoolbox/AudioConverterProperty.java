package de.lanteno.apple.frameworks.audiotoolbox;

import com.sun.jna.Pointer;

/**
 * A property value read from an audio converter as raw bytes, such as its magic cookie.
 */
public class AudioConverterProperty {

    public final Pointer data;
    public final int size;

    public AudioConverterProperty(Pointer data, int size) {
        this.data = data;
        this.size = size;
    }
}
