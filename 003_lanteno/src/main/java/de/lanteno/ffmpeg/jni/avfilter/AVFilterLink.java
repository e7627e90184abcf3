/*
 * Read-only accessors for the properties of a native link between two filters: video size and
 * sample aspect, audio channel layout and sample rate, plus the shared format and time base.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavfilter/avfilter.h")
public class AVFilterLink extends Struct<AVFilterLink> {

    private AVFilterLink(long peer) {
        super(peer);
    }

    public native int w();

    public native int h();

    public native AVRational sample_aspect_ratio();

    public native AVChannelLayout ch_layout();

    public native int sample_rate();

    public native int format();

    public native AVRational time_base();
}
