/*
 * Derives frame-rate info for a media file from its video track, falling back to its primary
 * picture and then to a 50 fps default. A fixed-rate track supplies a time base from its frame
 * duration. Rates whose toNtsc form equals one of the three NTSC constants map to 24, 30 or 60
 * with drop frame set; other rates take intValue. A variable-rate track throws
 * IllegalArgumentException.
 */
package de.lanteno.apple.fcp.library;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.TimeBase;

public class FrameRateResolver {

    public static FrameRateInfo resolve(MediaFile mediaFile) {

        TimeBase timebase = null;
        // Kept only when the file has neither a video track nor a primary picture; every other
        // path overwrites it or throws.
        int realFrameRate = 50;
        boolean dropFrame = false;

        VideoTrack videoStream = mediaFile.getVideoTrack();
        if (videoStream != null) {
            // Only tracks that report a fixed frame rate take this path. Any other video track throws
            // IllegalArgumentException.
            if (videoStream.isFixedFrameRate()) {
                FrameRate frameRate = videoStream.getFrameRate();
                timebase = TimeBase.of(frameRate.getFrameDuration());

                // NTSC rates are rounded up to whole frames and marked as drop frame
                if (frameRate.toNtsc().equals(FrameRate.NTSC_FILM_FPS_24)) {
                    dropFrame = true;
                    realFrameRate = 24;
                } else if (frameRate.toNtsc().equals(FrameRate.NTSC_FPS_29_97)) {
                    dropFrame = true;
                    realFrameRate = 30;
                } else if (frameRate.toNtsc().equals(FrameRate.NTSC_FPS_59_94)) {
                    dropFrame = true;
                    realFrameRate = 60;
                } else {
                    realFrameRate = frameRate.intValue();
                }

            } else {
                throw new IllegalArgumentException("not available for video stremas with variable frame rate");
            }

        } else {
            Picture primaryPicture = mediaFile.getPrimaryPicture();
            if (primaryPicture != null) {
                // A still picture keeps its own time base but is reported as 30 fps with drop
                // frame set.
                timebase = primaryPicture.getTimeBase();
                dropFrame = true;
                realFrameRate = 30;
            } else {
                // With no track or picture the time base is built from 1 and 50, matching the
                // default rate of 50.
                timebase = TimeBase.of(1, realFrameRate);
            }
        }

        return new FrameRateInfo(timebase, realFrameRate, dropFrame);
    }
}
