/*
 * Request body for posting a comment. The text is fixed at construction; annotation, timestamp,
 * duration, page, yaw and pitch are optional, set through chained setters that return the same
 * instance, and stay null until set.
 */
package de.lanteno.media.components.frameio;

import de.lanteno.media.components.http.RestResource;

@SuppressWarnings("unused")
@RestResource
public class FrameIoCreateCommentResource {

	private final String text;
	private String annotation;
	private Double timestamp;
	private Double duration;
	private Float page;
	private Float yaw;
	private Float pitch;

	/**
	 * Text is the only required field, and the constructor stores it without checking it.
	 */
	public FrameIoCreateCommentResource(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	public String getAnnotation() {
		return annotation;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setAnnotation(String annotation) {
		this.annotation = annotation;
		return this;
	}

	public Double getTimestamp() {
		return timestamp;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setTimestamp(Double timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public Double getDuration() {
		return duration;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setDuration(Double duration) {
		this.duration = duration;
		return this;
	}

	public Float getPage() {
		return page;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setPage(Float page) {
		this.page = page;
		return this;
	}

	public Float getYaw() {
		return yaw;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setYaw(Float yaw) {
		this.yaw = yaw;
		return this;
	}

	public Float getPitch() {
		return pitch;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateCommentResource setPitch(Float pitch) {
		this.pitch = pitch;
		return this;
	}

	@Override public String toString() {
		return "FrameIoCreateCommentResource{" + "annotation='" + annotation + '\'' + ", text='" + text
				+ '\'' + ", timestamp=" + timestamp + ", page=" + page + ", yaw=" + yaw + ", pitch="
				+ pitch + '}';
	}
}
