/*
 * Reads and writes native FFmpeg dictionaries, the string key/value maps FFmpeg uses for metadata
 * and options. Instances only wrap a native peer; the public constructor throws. The native
 * av_dict_* calls need a pointer-to-pointer holder they can update. Callers either pass such a
 * holder in, or set and free build a temporary one around this struct's pointer and release it
 * afterwards.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeAutoLoad;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@PlatformTarget(name = "libavutil/dict.h")
@NativeAutoLoad(enabled = false)
public class AVDictionary extends Struct<AVDictionary> {
    public AVDictionary() {
        super(0L);
        throw new UnsupportedOperationException("AVDictionary cannot be directly instantiated.");
    }

    protected AVDictionary(long peer) {
        super(peer);
    }

    /**
     * Walks every entry by calling av_dict_get with an empty key and the ignore-suffix flag. Each
     * call passes the previous entry and gets the next one, until null. The LinkedHashMap keeps
     * dictionary order; a repeated key keeps its first position but the last value.
     */
    public static Map<String,String> avDictToMap(Pointer<AVDictionary> avDict) {
        if ( avDict == null ) { return Collections.emptyMap(); }
        var dict = avDict.get();
        if ( dict == null ) { return Collections.emptyMap(); }
        Pointer<AVDictionaryEntry> entry = null;
        Map<String,String> map = new LinkedHashMap<>();
        do {
            entry = AVUtilLib.av_dict_get(dict.ptr, "", entry, AVUtilLib.dictIgnoreSuffix);
            if ( entry != null ) {
                var actualEntry = entry.get();
                map.put(actualEntry.key(), actualEntry.value());
            }
        } while( entry != null );

        return map;
    }

    public static Map<String,String> avDictToMap(PPointer<AVDictionary> dict) {
        if ( dict == null ) { return Collections.emptyMap(); }
        return avDictToMap(dict.getPointer());
    }

    public void free() {
        PPointer<AVDictionary> dict = PPointer.pointingTo(ptr);
        try {
            AVUtilLib.av_dict_free(dict);
        } finally {
            STDLib.free(dict);
        }
    }

    /**
     * Skips a null holder or one at address zero. Unlike free, it leaves releasing the holder
     * itself to the caller.
     */
    public static void safeFree(PPointer<AVDictionary> dict) {
        if ( dict == null || dict.getPeer() == 0 ) { return; }
        AVUtilLib.av_dict_free(dict);
    }

    /**
     * Sets each key with flags 0, which replaces any existing value. A negative result throws
     * IllegalArgumentException, and keys set before the failure stay in the dictionary.
     */
    public static void setFromMap(PPointer<AVDictionary> dict, Map<String,String> map) {
        for ( var entry : map.entrySet() ) {
            var result = AVUtilLib.av_dict_set(dict, entry.getKey(), entry.getValue(), 0);
            Preconditions.checkArgument(result >= 0, "av_dict_set failed, key: %s, value: %s, error code: %s", entry.getKey(), entry.getValue(), result);
        }
    }

    @Nonnull
    public static AVDictionary set(@Nullable AVDictionary dict, String key, String value, int flags) {
        // With no dictionary, a fresh holder is allocated for av_dict_set to fill. The result is
        // read back from the holder after the call, because the native call may store a new
        // dictionary pointer there.
        PPointer<AVDictionary> dictPointer = dict == null ? PPointer.allocate(AVDictionary.class) : PPointer.pointingTo(dict.ptr);
        try {
            FfmpegException.checkError(AVUtilLib.av_dict_set(dictPointer, key, value, flags));
            return dictPointer.getPointer().asPointer(AVDictionary.class).get();
        } finally {
            STDLib.free(dictPointer);
        }
    }
}
