package de.lanteno.media.isom.boxes;

/**
 * One entry of an edit list box (ELST): a segment of the presentation and where it starts in the media.
 */
public class EditListEntry {

	long segmentDuration;
	long mediaTime;
	short mediaRateInteger;
	short mediaRateFraction;

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public void setMediaTime(long mediaTime) {
		this.mediaTime = mediaTime;
	}

	public void setMediaRateInteger(short mediaRateInteger) {
		this.mediaRateInteger = mediaRateInteger;
	}

	public void setMediaRateFraction(short mediaRateFraction) {
		this.mediaRateFraction = mediaRateFraction;
	}
}
