/*
 * Describes one overlay: the content to draw, one of four corner positions, and two integer
 * offsets. Equality and hashing go through FileHelper.contentToFile, so two settings whose
 * ChannelSource values map to equal files compare equal even when the source objects differ.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.file.FileHelper;

public class OverlaySettings {

	public enum OverlayPosition {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	private ChannelSource content;

	private OverlayPosition position;

	private int horizontalOffset;

	private int verticalOffset;


	/**
	 * Only content is checked for null; position may be null, and x and y are stored as the
	 * horizontal and vertical offsets without range checks.
	 */
	public OverlaySettings(ChannelSource content, OverlayPosition position, int x, int y) {
		Preconditions.checkNotNull(content);
		this.content = content;
		this.position = position;
		this.horizontalOffset = x;
		this.verticalOffset = y;
	}

	public ChannelSource getContent() {
		return content;
	}

	public OverlayPosition getPosition() {
		return position;
	}

	public int getHorizontalOffset() {
		return horizontalOffset;
	}

	public int getVerticalOffset() {
		return verticalOffset;
	}

	/**
	 * Hashes the file derived from content instead of the content object, matching equals, so the
	 * two stay consistent for map and set keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((content == null) ? 0 : FileHelper.contentToFile(content).hashCode());
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		result = prime * result + horizontalOffset;
		result = prime * result + verticalOffset;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OverlaySettings other = (OverlaySettings) obj;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!FileHelper.contentToFile(content).equals(FileHelper.contentToFile(other.content)))
			return false;
		// position is an enum, so reference comparison is enough and also covers two nulls.
		if (position != other.position)
			return false;
		if (horizontalOffset != other.horizontalOffset)
			return false;
		if (verticalOffset != other.verticalOffset)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OverlaySettings [content=");
		builder.append(content);
		builder.append(", position=");
		builder.append(position);
		builder.append(", x=");
		builder.append(horizontalOffset);
		builder.append(", y=");
		builder.append(verticalOffset);
		builder.append("]");
		return builder.toString();
	}

}
