/*
 * Read-only native accessors for a link between two filters, covering the negotiated video size,
 * audio layout and rate, format and timing fields; links are reached through
 * AVFilterContext.inputs.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Struct;

@Imports(value = "libavfilter/avfilter.h")
public class AVFilterLink extends Struct<AVFilterLink> {

    private AVFilterLink(long ptr) {
        super(ptr);
    }

    public native int w();
    public native int h();
    public native AVRational sample_aspect_ratio();
    public native long channel_layout();
    public native int sample_rate();
    public native int format();
    public native AVRational time_base();
    public native long current_pts();
    public native AVRational frame_rate();
}
