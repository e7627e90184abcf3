/*
 * Builds a FrameRateSpec (time base, nominal integer frame rate and NTSC flag) from a media
 * container. The main video stream decides when present. Otherwise the main audio stream's time
 * base is used with 30 fps and NTSC set. With neither stream, a 1/50 time base and 50 fps are
 * returned.
 */
package de.lanteno.apple.bin;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;

public class FrameRateResolver {

    public static FrameRateSpec resolve(MediaContainer container) {
        TimeBase tb = null;
        // Default rate, used only when the container has neither a main video nor a main audio
        // stream.
        int fps = 50;
        boolean ntsc = false;

        VideoStream vs = container.getMainVideoStream();

        if (vs != null) {

            if (vs.isFixedFrameRate()) {

                FrameRate intendedFrameRate = vs.getFrameRate();
                // The time base is the inverted frame rate, so one tick lasts one frame, e.g. 25/1
                // becomes 1/25.
                tb = TimeBase.of(intendedFrameRate.invert());

                // NTSC rates are reported with their nominal integer rate
                if (intendedFrameRate.toNtsc().equals(FrameRate.NTSC_FILM_FPS_24)) {
                    ntsc = true;
                    fps = 24;
                } else if (intendedFrameRate.toNtsc().equals(FrameRate.NTSC_FPS_29_97)) {
                    ntsc = true;
                    fps = 30;
                } else if (intendedFrameRate.toNtsc().equals(FrameRate.NTSC_FPS_59_94)) {
                    ntsc = true;
                    fps = 60;
                } else {
                    // Non-NTSC rates are cut to an int, so 25 stays 25.
                    fps = intendedFrameRate.intValue();
                }
            } else {
                throw new IllegalArgumentException("not available for video stremas with variable frame rate");
            }

        } else {
            AudioStream as = container.getMainAudioStream();
            if (as != null) {
                tb = as.getTimeBase();
                ntsc = true;
                fps = 30;
            } else {
                tb = TimeBase.of(1L, fps);
            }
        }

        return new FrameRateSpec(tb, fps, ntsc);
    }
}
