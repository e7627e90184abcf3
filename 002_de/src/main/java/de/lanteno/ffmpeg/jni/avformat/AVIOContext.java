/*
 * Wraps a native IO context built around a Java channel. alloc_context creates one, with its
 * channel callbacks, through AVFormatLib, and free releases both the callbacks and the native
 * context. close instead uses the native close and turns a negative result into an exception.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;

@Imports(value = "libavformat/avio.h")
public class AVIOContext extends Struct<AVIOContext> {
    public static final long SIZEOF = SIZEOF();

    protected AVIOContext(long peer) {
        super(peer);
    }

    @NativeBinding
    private static native long SIZEOF();

    public static AVIOContext alloc_context(Channel channel, int buffer_size, int write_flag) {
        return AVFormatLib.allocChannelIoContext(channel, buffer_size, write_flag).get();
    }

    public void close() {
        int err = AVFormatLib.avio_close(ptr);
        FFmpegException.checkError(err);
    }

    public void free() {
        AVFormatLib.freeChannelIoContext(ptr);
    }

}
