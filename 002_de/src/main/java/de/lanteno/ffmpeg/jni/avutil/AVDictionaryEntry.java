/*
 * Read-only view of one native dictionary entry that exposes its key and value strings;
 * AVDictionary.toMap reads each entry through it.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;

@Imports("libavutil/dict.h")
public class AVDictionaryEntry extends Struct<AVDictionaryEntry> {
    public static final long SIZEOF = SIZEOF();

    protected AVDictionaryEntry(long ptr) {
        super(ptr);
    }

    public native String key();

    public native String value();

    @NativeBinding
    private static native long SIZEOF();
}
