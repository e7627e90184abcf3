/*
 * Native wrapper of an output format whose flags word can be read or written, for example to test
 * it against AVFormatContext.AVFMT_GLOBALHEADER.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;

@Imports(value = "libavformat/avformat.h")
public class AVOutputFormat extends Struct<AVOutputFormat> {
    public static final long SIZEOF = SIZEOF();

    protected AVOutputFormat(long peer) {
        super(peer);
    }

    @NativeBinding
    private static native long SIZEOF();

    public native int flags();
    public native void flags(int flags);
}
