/*
 * Java view of a native filter definition, which is obtained only by looking it up by name through
 * the native library.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavfilter/avfilter.h")
public class AVFilter extends Struct<AVFilter> {

    private AVFilter(long peer) {
        super(peer);
    }

    public static AVFilter get_by_name(String name) {
        return AVFilterLib.avfilter_get_by_name(name).get();
    }
}
