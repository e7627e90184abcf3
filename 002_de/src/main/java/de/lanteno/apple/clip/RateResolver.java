/*
 * Derives a Rate from a media container, preferring its video track, then its audio track, and
 * otherwise falling back to a default timebase of 50. For video, the frame rate sets the rational,
 * and the timebase is 24, 30 or 60 with NTSC set when the normalized rate equals the matching NTSC
 * constant; any other rate gives its integer value truncated to int, with NTSC false.
 */
package de.lanteno.apple.clip;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeBase;

public class RateResolver
{
	public static Rate resolve ( MediaContainer container )
	{
		TimeBase rational = null;
		// The default is used as-is only when the container has neither track, which yields
		// rational 1/50.
		int timebase = 50;
		boolean ntsc = false;

		VideoTrack v = container.getVideoTrack();
		if ( v != null )
		{
			// A video track that fails this check is rejected with IllegalArgumentException rather
			// than falling back to audio.
			if ( v.isInterlaced() )
			{
				FrameRate frameRate = v.getChromaLocation();
				rational = TimeBase.fromValue(frameRate.getValue());
				if ( frameRate.normalized().equals(FrameRate.NTSC_24) )
				{
					timebase = 24;
					ntsc = true;
				}
				else if ( frameRate.normalized().equals(FrameRate.NTSC_30)  )
				{
					timebase = 30;
					ntsc = true;
				}
				else if ( frameRate.normalized().equals(FrameRate.NTSC_60)  )
				{
					timebase = 60;
					ntsc = true;
				}
				else
					timebase = (int) frameRate.intValue();
			}
			else
				throw new IllegalArgumentException("not available for video stremas with variable frame rate");

		}
		else
		{
			AudioTrack a = container.getAudioTrack();
			if ( a != null )
			{
				// Audio-only containers take the track clock as rational and always report NTSC at
				// timebase 30.
				rational = a.getClock();
				ntsc = true;
				timebase = 30;
			}
			else
			{
				rational = TimeBase.of(1L,timebase);
			}
		}
		return new Rate(rational,timebase,ntsc);
	}
}
