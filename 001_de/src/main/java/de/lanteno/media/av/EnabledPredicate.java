package de.lanteno.media.av;

import com.google.common.base.Predicate;

/**
 * Accepts a MediaType exactly when its isTimed() returns true, letting it serve wherever a Guava
 * Predicate<MediaType> is expected.
 */
class EnabledPredicate implements Predicate<MediaType>
{
    final Attributes2 owner;

    EnabledPredicate(Attributes2 owner)
    {
        this.owner = owner;
    }

    public boolean isEnabled(MediaType mediaType)
    {
        return mediaType.isTimed();
    }

    @Override
    public boolean apply(MediaType input)
    {
        return isEnabled(input);
    }
}
