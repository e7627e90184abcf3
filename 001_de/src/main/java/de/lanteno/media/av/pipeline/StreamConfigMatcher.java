/*
 * Guava predicate that accepts a StreamConfig whose URI attribute value equals the stream's URI.
 * AbstractMuxerElement.findConfig uses it with Iterables.find.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;

import de.lanteno.media.av.streams.Stream2;

class StreamConfigMatcher
    implements Predicate<StreamConfig>
{

    final Stream2 stream;
    final AbstractMuxerElement muxer;

    StreamConfigMatcher(AbstractMuxerElement muxer, Stream2 stream)
    {
        this.muxer = muxer;
        this.stream = stream;
    }

    public boolean matches(final StreamConfig config)
    {
        return config.getUri().getValue().equals(stream.getUri());
    }

    @Override
    public boolean apply(StreamConfig o)
    {
        return this.matches(o);
    }
}
