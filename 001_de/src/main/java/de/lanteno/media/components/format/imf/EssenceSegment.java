/*
 * One segment of a track, pointing at an asset by UUID with start and end frames at its own frame
 * rate. ImfShot turns the frames into times and adds the segment once per repeat count, so a
 * repeat count of 0 adds nothing.
 */
package de.lanteno.media.components.format.imf;

import de.lanteno.media.av.time.TimeBase;

import java.util.UUID;

public class EssenceSegment {
	private TimeBase frameRate;
	private long startFrame;
	private long endFrame;
	private long repeatCount;
	private UUID assetId;

	public EssenceSegment(TimeBase frameRate, long startFrame, long endFrame, long repeatCount, UUID assetId) {
		this.frameRate = frameRate;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.repeatCount = repeatCount;
		this.assetId = assetId;
	}

	public TimeBase getFrameRate() {
		return frameRate;
	}

	public long getStartFrame() {
		return startFrame;
	}

	public long getEndFrame() {
		return endFrame;
	}

	public long getRepeatCount() {
		return repeatCount;
	}

	public UUID getAssetId() {
		return assetId;
	}
}
