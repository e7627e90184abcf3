/*
 * Picks the TimeBase for a media container from its video track, falling back to DEFAULT_RATE when
 * there is no track.
 */
package de.lanteno.mediatool;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

public class RateUtil {

	public static final TimeBase DEFAULT_RATE = TimeBase.of(1L, 100L);

	public static TimeBase getRate(final MediaContainer mediaContainer) {

		final VideoTrack videoTrack = mediaContainer.getVideoTrack();

		TimeBase rate;

		if (videoTrack != null) {
			// An interlaced track builds the rate with TimeBase.of from the chroma location; a
			// progressive track takes that object's own time base.
			if (videoTrack.isInterlaced()) {
				rate = TimeBase.of(videoTrack.getChromaLocation());
			}
			else {
				rate = videoTrack.getChromaLocation().getTimeBase();
			}
		}
		else {
			rate = DEFAULT_RATE;
		}

		return rate;
	}
}
