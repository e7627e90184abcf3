package de.lanteno.media.av.filter;

import de.lanteno.media.av.streams.Stream2;

/**
 * A filter's answer to configure: the outgoing stream (null keeps the incoming one), whether the
 * filter applies and how it delivers its output.
 */
public final class StageResult {

	private final Stream2 stream;
	private final FrameFilter.Action action;
	private final FrameFilter.Delivery mode;

	private StageResult(Stream2 stream, FrameFilter.Action action, FrameFilter.Delivery mode) {
		this.stream = stream;
		this.action = action;
		this.mode = mode;
	}

	public static StageResult of(Stream2 stream, FrameFilter.Action action, FrameFilter.Delivery mode) {
		return new StageResult(stream, action, mode);
	}

	public static StageResult of(Stream2 stream, FrameFilter.Action action) {
		return of(stream, action, FrameFilter.Delivery.STANDARD);
	}

	public static StageResult of(FrameFilter.Action action) {
		return of(null, action, FrameFilter.Delivery.STANDARD);
	}

	public Stream2 getStream() {
		return stream;
	}

	public FrameFilter.Action getAction() {
		return action;
	}

	public FrameFilter.Delivery getMode() {
		return mode;
	}
}
