package de.lanteno.media.av.filter;

import de.lanteno.media.av.streams.Stream2;

/**
 * A filter's answer to configure: the outgoing stream (null keeps the incoming one), whether the
 * filter applies and how it delivers its output.
 */
public final class StageResult {

	private final Stream2 stream;
	private final FilterAction action;
	private final StageMode mode;

	private StageResult(Stream2 stream, FilterAction action, StageMode mode) {
		this.stream = stream;
		this.action = action;
		this.mode = mode;
	}

	public static StageResult of(Stream2 stream, FilterAction action, StageMode mode) {
		return new StageResult(stream, action, mode);
	}

	public static StageResult of(Stream2 stream, FilterAction action) {
		return of(stream, action, StageMode.STANDARD);
	}

	public static StageResult of(FilterAction action) {
		return of(null, action, StageMode.STANDARD);
	}

	public Stream2 getStream() {
		return stream;
	}

	public FilterAction getAction() {
		return action;
	}

	public StageMode getMode() {
		return mode;
	}
}
