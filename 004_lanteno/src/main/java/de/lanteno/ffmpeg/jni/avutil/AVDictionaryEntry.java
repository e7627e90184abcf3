package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativeHeader(value = {"libavutil/dict.h"})
public class AVDictionaryEntry extends Struct<AVDictionaryEntry> {

    public static final long SIZEOF = SIZEOF();

    protected AVDictionaryEntry(long address) {
        super(address);
    }

    /**
     * Get the key of this entry.
     * @return key of this entry.
     */
    public native String key();

    // Value string paired with key(), read from the native entry.
    public native String value();

    @NativeFunction
    private static native long SIZEOF();
}
