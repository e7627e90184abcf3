/*
 * Thin native wrapper of an input format, exposing its name and struct size; instances come from
 * lookups such as AVFormatLib.av_find_input_format.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;

@Imports(value = "libavformat/avformat.h")
public class AVInputFormat extends Struct<AVInputFormat> {
    public static final long SIZEOF = SIZEOF();

    protected AVInputFormat(long peer) {
        super(peer);
    }

    public native String name();

    @NativeBinding
    private static native long SIZEOF();
}
