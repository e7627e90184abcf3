/*
 * A scene change point on the timeline; two changes are equal when their timestamps are equal.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.av.time.TimeValue;

public class SceneChange
{
	private TimeValue timestamp;
	public SceneChange( final TimeValue timestamp )
	{
		this.timestamp = timestamp;
	}

	public TimeValue getTimestamp()
	{
		return timestamp;
	}

	@Override
	public boolean equals( final Object o )
	{
		if ( !( o instanceof SceneChange ) )
		{
			return false;
		}
		final SceneChange other = (SceneChange) o;
		// Throws NullPointerException when this change was built with a null timestamp.
		return timestamp.equals( other.timestamp );
	}
}
