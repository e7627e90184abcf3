/*
 * Converts between native key/value dictionaries and Java maps. toMap walks the entries by
 * repeated lookup. fromMap and set build or extend a dictionary through av_dict_set, which
 * allocates the dictionary when the double pointer is empty, so callers must use the returned
 * pointer or object.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Binding2;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Imports("libavutil/dict.h")
@Binding2(enabled = false)
public class AVDictionary extends Struct<AVDictionary> {
    /**
     * Always throws; instances come only from native pointers through the protected constructor.
     */
    public AVDictionary() {
        super(0);
        throw new UnsupportedOperationException("AVDictionary cannot be directly instantiated.");
    }

    protected AVDictionary(long ptr) {
        super(ptr);
    }

    public static Map<String, String> toMap(Pointer<AVDictionary> opts) {
        if (opts != null && opts.get() != null) {
            return opts.get().toMap();
        }
        return Collections.emptyMap();
    }

    public Map<String,String> toMap() {
        Pointer<AVDictionaryEntry> entry = null;
        Map<String,String> map = new LinkedHashMap<>();
        do {
            // An empty key with the ignore-suffix flag matches every entry, and passing the
            // previous entry continues after it, so the loop visits each entry once in order until
            // null is returned.
            entry = AVUtilLib.av_dict_get(ptr, "", entry, AVUtilLib.dictIgnoreSuffix);
            if (entry != null) {
                AVDictionaryEntry e = entry.get();
                map.put(e.key(), e.value());
            }
        } while(entry != null);
        return map;
    }

    public static PPointer<AVDictionary> fromMap(Map<String,String> map) {
        // Starts from an empty double pointer; the first av_dict_set allocates the dictionary
        // behind it.
        PPointer<AVDictionary> opt = PPointer.allocate(AVDictionary.class).collect();
        for (String key : map.keySet()) {
            int ret = AVUtilLib.av_dict_set(opt, key, map.get(key), 0);
            // A failed set throws IllegalArgumentException, and entries set before it remain in
            // the native dictionary.
            Preconditions.checkArgument(ret >= 0, String.format("Error setting options %s to %s: %d", key, map.get(key), ret));
        }
        return opt;
    }

    public static AVDictionary set(AVDictionary dict, String key, String value, int flags) {
        // A null dict starts a new dictionary; otherwise the existing one is updated through a
        // pointer to its address.
        PPointer<AVDictionary> collector = dict == null ? PPointer.allocate(AVDictionary.class).collect() : PPointer.pointingTo(dict.ptr).collect();
        FFmpegException.checkError(AVUtilLib.av_dict_set(collector, key, value, flags));
        final Pointer<AVDictionary> pointer = collector.getPointer();
        // Null when the dictionary pointer is empty after the set.
        return pointer == null ? null : pointer.asPointer(AVDictionary.class).get();
    }
}
