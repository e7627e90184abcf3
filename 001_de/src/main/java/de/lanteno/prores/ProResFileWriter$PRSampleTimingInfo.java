package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

// @formatter:off
//struct PRSampleTimingInfo
//{
//    PRTime duration;
//    PRTime timeStamp;
//};
//typedef struct PRSampleTimingInfo PRSampleTimingInfo ;
// @formatter:on
@Include(value = "ProResFileWriter.h")
public class ProResFileWriter$PRSampleTimingInfo extends Struct<ProResFileWriter$PRSampleTimingInfo> {
    /**
     * Timing for one sample. An array of these is passed with its length to
     * ProResFileWriterAddSampleBufferToTrack.
     */
    private ProResFileWriter$PRSampleTimingInfo(long peer) {
        super(peer);
    }

    public native ProResTime.PRTime duration();

    public native void duration(ProResTime.PRTime value);

    public native ProResTime.PRTime timeStamp();

    public native void timeStamp(ProResTime.PRTime value);

    @SizeOf
    private static native long SIZEOF();

    /**
     * Native struct size, read once at class initialisation.
     */
    public static final long SIZEOF = SIZEOF();
}
