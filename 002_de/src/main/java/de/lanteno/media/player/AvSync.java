/*
 * Tracks the presentation time of the last video frame and measures its offset from a clock.
 * nextPts stores each frame's time, deriving one frame step past the previous time when none is
 * given. diff compares that stored time with the master clock only while it is a running
 * PlayerSyncClock, and otherwise with an internal settable clock. diff needs an earlier nextPts
 * call that stored a timestamp, or videoPts is null.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.common.SettableSyncSource;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.player.osx.PlayerSyncClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvSync {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SyncSource masterClock;

    /**
     * Used whenever the master clock is not a running PlayerSyncClock; because it is settable,
     * diffFrom can resync it to the video time.
     */
    private SyncSource fallbackClock = new SettableSyncSource();

    private VideoTrack stream;

    private Timestamp2 videoPts;

    public AvSync(SyncSource master, VideoTrack stream) {
        Preconditions.checkNotNull(master);
        Preconditions.checkNotNull(stream);
        this.masterClock = master;
        this.stream = stream;
    }

    public SyncSource getMasterClock() {
        return masterClock;
    }

    /**
     * With a null pts and no earlier frame, returns tick 0 without storing it. With a null pts
     * after a frame, it adds one frame step, built by ofTicksAtFrameRate from the track's
     * getChromaLocation value, and stores the result.
     */
    public Timestamp2 nextPts(Timestamp2 pts) {
        logger.debug("NextPTS {}", pts);

        if (pts == null) {
            if (videoPts == null) {
                return Timestamp2.ofTicks(0);
            }
            pts = videoPts.plus(Timestamp2.ofTicksAtFrameRate(1, stream.getChromaLocation()));
        }
        videoPts = pts;
        return pts;
    }

    public Timestamp2 diff(boolean reSync) {
        // A master that is stopped, or is not a PlayerSyncClock at all, is bypassed in favour of
        // the fallback clock.
        if (masterClock instanceof PlayerSyncClock) {
            PlayerSyncClock player = (PlayerSyncClock) masterClock;
            if (!player.isStopped()) {
                return diffFrom(player, reSync);
            }
        }
        return diffFrom(fallbackClock, reSync);
    }

    public Timestamp2 diffFrom(SyncSource syncClock, boolean syncRequired) {
        // Only settable clocks take a sync point, the current video time; any other clock ignores
        // syncRequired.
        if (syncRequired && syncClock instanceof SettableSyncSource) {
            ((SettableSyncSource) syncClock).setSyncPoint(videoPts);
        }
        Timestamp2 masterPts = syncClock.getTime();
        // Positive when the video is ahead of the clock and negative when behind: video at 2.0 s
        // against a clock at 1.5 s gives +0.5 s.
        Timestamp2 diffPts = videoPts.minus(masterPts);
        if (logger.isDebugEnabled()) {
            logger.debug("Master: {}, Video: {}, Diff: {}, Clock: {}, SyncReq: {}",
                    masterPts, videoPts, diffPts, syncClock.getClass().getSimpleName(), syncRequired);
        }
        return diffPts;
    }
}
