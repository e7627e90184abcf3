package de.lanteno.media.components.metadata;

import com.google.common.collect.Sets;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-frame service.
 */
public class KeyFrameGenerator {
	private static final Logger logger = LoggerFactory.getLogger(KeyFrameGenerator.class);

	/**
	 * Shrinks the given geometry to the aspect ratio of the video track. For
	 * 90 and 270 degree rotations the inverted aspect ratio is used.
	 *
	 * @param currentDim given geometry
	 * @param videoTrack the associated video stream metadata
	 * @return adjusted geometry
	 */
	public static Dimension2 adjustDimensionForRotation(Dimension2 currentDim, VideoTrack videoTrack) {
		// A getRotationAngle() value equal to the degrees of ROTATE_90 or ROTATE_270 inverts the ratio
		// before shrinking, so 16:9 becomes 9:16.
		boolean quarterRotationAngle = Sets.newHashSet(Rotation.ROTATE_90.getDegrees(), Rotation.ROTATE_270.getDegrees()).
				contains(videoTrack.getRotationAngle());
		AspectRatio dar = videoTrack.getDisplayAspectRatio();
		AspectRatio rotatedDar = dar;
		if (quarterRotationAngle) {
			rotatedDar = dar.inverse();
		}
		return currentDim.shrinkToAspectRatio(rotatedDar);
	}

	/**
	 * Calculates key frame marks spread evenly over the whole duration of given
	 * video resource.
	 * <p>
	 * The interval between two consecutive marks is never shorter than one
	 * frame; if needed, the number of marks is reduced accordingly.
	 *
	 * @param count nominal count of frames
	 * @param videoTrack video resource
	 * @return collection of key frame marks
	 */
	public static RationalTime[] generateKeyFrames(int count, VideoTrack videoTrack) {
		// getDurationPts() serves as the span to cover. For example, 10 s with count 5 gives a 2 s
		// interval and marks at 0, 2, 4, 6 and 8; the first mark is always 0.
		double startPts = videoTrack.getDurationPts().toSeconds();
		double dnom = startPts / count;
		// The interval is clamped to one tick of 1/getFrameRate(). For example, 1 s at 25 with
		// count 100 gives 0.04 s and count 25. The count never grows.
		if (dnom < videoTrack.getFrameRate().invert().doubleValue()) {
			dnom = videoTrack.getFrameRate().invert().doubleValue();
			count = Math.min(count, (int) (videoTrack.getDurationPts().toSeconds()
					* videoTrack.getFrameRate().doubleValue()));
		}
		RationalTime[] v = new RationalTime[count];
		TimeBase tb = TimeBase.of(videoTrack.getFrameRate().invert());

		logger.debug("generating {} key frames, timebase {}, interval {}, duration {}",
				count, tb, dnom, startPts);

		for (int i = 0; i < count; i++) {
			RationalTime mark = RationalTime.of(tb.secondsToTicks(i * dnom), tb);
			v[i] = mark;
		}
		return v;
	}

}
