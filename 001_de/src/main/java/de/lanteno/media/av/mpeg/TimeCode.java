/*
 * Holds a time code (drop-frame flag, hours, minutes, seconds, frames) as decoded from a
 * group-of-pictures header, and computes the difference of two codes. subtract takes a short path
 * when only frames need removing. Otherwise it converts both codes to frame counts and subtracts
 * them. For drop-frame codes it then puts the skipped frame numbers back, and finally splits the
 * count back into fields.
 */
package de.lanteno.media.av.mpeg;

public class TimeCode {

    public static TimeCode ZERO = new TimeCode(false, 0, 0, 0, 0);

    final boolean dropFrame;
    final int hours;
    final int minutes;
    final int seconds;
    final int frames;

    TimeCode(boolean dropFrame,
                    int hours,
                    int minutes,
                    int seconds,
                    int frames) {
        this.dropFrame = dropFrame;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.frames = frames;
    }

    public TimeCode subtract(TimeCode other, int frameRate) {
        // Short path: other has no hours, minutes or seconds, and its frames fit into this code's
        // frames. In drop-frame mode, this code's frames must exceed other.frames by at least 4.
        if (other.hours == 0 && other.minutes == 0 && other.seconds == 0 &&
                ((!dropFrame && other.frames<=frames) ||
                (dropFrame && other.frames <= frames-4))) {
            return new TimeCode(dropFrame, this.hours, this.minutes, this.seconds, this.frames-other.frames );
        }

        long diff = totalFrames(frameRate) - other.totalFrames(frameRate);
        return fromFrames(dropFrame ? applyDropFrame(diff, frameRate) : diff, frameRate);
    }

    private TimeCode fromFrames(long frames, int frameRate) {
        long totalSeconds = frames / frameRate;
        frames -= totalSeconds * frameRate;

        int s = (int)(totalSeconds % 60);
        int m = (int)((totalSeconds / 60) % 60);
        int h = (int)(totalSeconds / 3600);

        return new TimeCode(dropFrame, h, m, s, (int) frames);
    }

    private long totalFrames(int frameRate) {
        int totalMinutes = hours * 60 + minutes;
        long val = ((long) totalMinutes * 60 + seconds) * frameRate + frames;

        if (dropFrame) {
            int f = 0;
            if (frameRate == 30) f=2;
            else if (frameRate == 60) f=4;

            // Drop-frame counts skip f frame numbers in each minute except every tenth. At 30 fps,
            // 00:01:00;02 gives 1802 - 2 = 1800 frames.
            val -= f * (totalMinutes-(totalMinutes/10));

        }
        return val;
    }

    // frame dropping only i.e. 0 and 1 (or 0-3) are dropped at the start of each minute
    // except minutes 0,10,20,30,40,50
    private long applyDropFrame(long frames, int frameRate) {
        int f;
        if (frameRate == 30) f=2;
        else if (frameRate == 60) f=4;
        else return frames;

        // At 30 fps this is 18000 - 18 = 17982. Example: 1800 frames gives d = 0, m = 1800 and
        // (1800 - 2) / 1798 = 1, so the result is 1800 + 2 = 1802, which fromFrames turns back
        // into 00:01:00;02.
        final long MAGICNUMBER = 600L * frameRate - 9 * f;  // number of frames per ten minutes

        long d = frames / MAGICNUMBER;
        long m = frames % MAGICNUMBER;

        return frames + 9 * f * d + f * ((m - f) / (60L * frameRate - f));
    }

    @Override
    public String toString() {
        return String.format("[%02d:%02d:%02d%s%02d]", hours,minutes,seconds,dropFrame?";":":",frames);
    }
}
