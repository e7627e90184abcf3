/*
 * Holds one frame-rate filter choice: whether any rate, a preset or a custom rate is wanted, the
 * rate itself, and the scan-type condition that goes with it. It only stores these and renders
 * them in toString.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.FrameRate;

class FrameRateFilterOption {
	final FrameRateFilterType type;
	final FrameRate frameRate;
	final ScanTypeFilterOption scanTypeFilterOption;

	FrameRateFilterOption(FrameRateFilterType type, FrameRate frameRate, ScanTypeFilterOption scanTypeFilterOption) {
		this.type = type;
		this.frameRate = frameRate;
		this.scanTypeFilterOption = scanTypeFilterOption;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("FrameRateFilterOption{");
		sb.append("type=").append(this.type);
		sb.append(", frameRate=").append(this.frameRate);
		sb.append(", scanTypeFilterOption=").append(this.scanTypeFilterOption);
		sb.append('}');
		return sb.toString();
	}
}
