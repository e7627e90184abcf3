package de.lanteno.media.components.metadata;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.time.TimeValue;

public class ExtractedFrame
{
	/** the image */
	private final MediaBuffer image;

	/** time offset of this frame */
	private final TimeValue timestamp;

	/**
	 * Package-private, so frames are built only in this package; both values are stored as given,
	 * without null checks.
	 */
	ExtractedFrame( final MediaBuffer image, final TimeValue timestamp )
	{
		this.image = image;
		this.timestamp = timestamp;
	}

	/**
	 * Get the extracted frame as buffer.
	 *
	 * @return the media buffer
	 */
	public MediaBuffer getImage()
	{
		return image;
	}

	/**
	 * Get the position of the frame on the timeline.
	 *
	 * @return the frame timestamp
	 */
	public TimeValue getTimestamp()
	{
		return timestamp;
	}


	@Override
	public String toString()
	{
		// Timestamp comes first, e.g. ExtractedFrame{timestamp=..., image=...}.
		final StringBuilder sb = new StringBuilder( "ExtractedFrame{" );
		sb.append( "timestamp=" ).append( timestamp );
		sb.append( ", image=" ).append( image );
		sb.append( '}' );
		return sb.toString();
	}
}
