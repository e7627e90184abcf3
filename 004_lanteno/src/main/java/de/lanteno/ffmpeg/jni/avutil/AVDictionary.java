/*
 * Gives Java access to FFmpeg's key/value dictionaries. It reads them out into insertion-ordered
 * Java maps, writes entries in from a map or one at a time, and frees them. The dictionary is only
 * ever reached through a native pointer or pointer-to-pointer. Where the native call needs a
 * pointer-to-pointer and the caller has none, a temporary one is allocated and then freed in a
 * finally block.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Instantiable;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@NativeHeader(value = {"libavutil/dict.h"})
@Instantiable(false)
public class AVDictionary extends Struct<AVDictionary> {

    // Always throws, so a dictionary object only comes from an existing native address through the
    // protected constructor.
    public AVDictionary() {
        super(0);
        throw new UnsupportedOperationException("AVDictionary cannot be directly instantiated.");
    }

    protected AVDictionary(long address) {
        super(address);
    }

    // Walks every entry by calling av_dict_get with an empty key and the ignore-suffix flag, so
    // every key matches. Each call passes the previous entry to move on, and the loop stops at the
    // first null. A LinkedHashMap keeps the native order. If a key occurs more than once, the
    // later value overwrites the earlier one. Both null cases return an immutable empty map.
    public static Map<String, String> avDictToMap (Pointer<AVDictionary> avDictionaryPointer) {
        if (avDictionaryPointer == null) {
            return Collections.emptyMap();
        }
        final AVDictionary avDictionary = avDictionaryPointer.get();
        if (avDictionary == null) {
            return Collections.emptyMap();
        }
        Pointer<AVDictionaryEntry> prev = null;
        final Map<String,String> map = new LinkedHashMap<>();
        while (true) {
            prev = AVUtilLib.av_dict_get(avDictionary.ptr, "", prev, AVUtilLib.dictIgnoreSuffix);
            if (prev != null) {
                final AVDictionaryEntry entry = prev.get();
                map.put(entry.key(), entry.value());
            } else {
                break;
            }
        }
        return map;
    }

    // Dereferences one level and delegates, so a null outer pointer and an empty inner pointer
    // both give an empty map.
    public static Map<String,String> avDictToMap(PPointer<AVDictionary> ppAVDictionary) {
        if (ppAVDictionary == null) {
            return Collections.emptyMap();
        }
        return AVDictionary.avDictToMap(ppAVDictionary.getPointer());
    }

    public void free() {
        final PPointer<AVDictionary> pp = PPointer.create(this.ptr);
        try {
            AVUtilLib.av_dict_free(pp);
        } finally {
            STDLib.free(pp);
        }
    }

    // Frees through the caller's own pointer-to-pointer rather than a temporary one. The PPointer
    // itself stays owned by the caller, and a null or zero-peer argument does nothing.
    public static void safeFree(PPointer<AVDictionary> ppAVDictionary) {
        if (ppAVDictionary == null || ppAVDictionary.getPeer() == 0) {
            return;
        }
        AVUtilLib.av_dict_free(ppAVDictionary);
    }

    // Entries are set in the map's iteration order with flags 0. A negative return code throws
    // IllegalArgumentException, and entries set before the failing one stay in the dictionary.
    public static void setFromMap(PPointer<AVDictionary> ppAVDictionary, Map<String,String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            int error = AVUtilLib.av_dict_set(ppAVDictionary, entry.getKey(), entry.getValue(), 0);
            Preconditions.checkArgument(error >= 0, "av_dict_set failed, key: %s, value: %s, error code: %s", entry.getKey(), entry.getValue(), error);
        }
    }

    /**
     * Sets an entry via av_dict_set, creating a new dictionary if none is given, and returns the resulting dictionary.
     */
    public @Nonnull
    static AVDictionary set(@Nullable AVDictionary avDictionary, String key, String value, int flags) {
        // A null dictionary starts from an empty pointer-to-pointer, and av_dict_set then
        // allocates the dictionary.
        final PPointer<AVDictionary> pp = avDictionary == null ? PPointer.create(AVDictionary.class) : PPointer.<AVDictionary>create(avDictionary.ptr);
        try {
            FFmpegException.check(AVUtilLib.av_dict_set(pp, key, value, flags));
            // The result is read back through pp, not taken from the argument, because setting an
            // entry can replace the dictionary the pointer refers to. The read happens before
            // finally frees pp.
            return pp.getPointer().asPointer(AVDictionary.class).get();
        } finally {
            STDLib.free(pp);
        }
    }
}
