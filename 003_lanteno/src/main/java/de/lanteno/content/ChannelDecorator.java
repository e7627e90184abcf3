package de.lanteno.content;

import java.nio.channels.Channel;

/**
 * Wraps a channel that is opened on some content in another one, e.g. to record or to read ahead
 * the accesses.
 */
@FunctionalInterface
public interface ChannelDecorator
{
    Channel apply(Channel channel);

    /**
     * This decorator first, then the given one on its result.
     */
    default ChannelDecorator andThen(ChannelDecorator next)
    {
        return channel -> next.apply(apply(channel));
    }

    /**
     * The decorator that leaves each channel as it is.
     */
    static ChannelDecorator defaultFilter()
    {
        return channel -> channel;
    }

    /**
     * Gives a new decorator for each channel that is opened.
     */
    @FunctionalInterface
    interface Factory
    {
        ChannelDecorator createChannelFilter();
    }
}
