/*
 * Guava predicate that accepts an item only when its media type is present and reports AUDIO. An
 * item with no media type is rejected instead of throwing.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.MediaType;
import de.lanteno.mediatool.filter.ViewItem;

final class AudioPredicate implements Predicate<ViewItem>
{
	public boolean isAudio(ViewItem item)
	{
		return item.getMediaType() != null && item.getMediaType().getMediaType() == MediaType.AUDIO;
	}
	
	@Override
	public boolean apply( ViewItem item )
	{
		return isAudio( item );
	}
}
