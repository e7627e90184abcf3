/*
 * Base for pipeline end elements. produce pulls the next buffer from the upstream element and
 * passes it on unchanged.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer;

public abstract class AbstractSinkElement
    extends AVElement
    implements Sink
{

    protected AbstractSinkElement()
    {
    }

    
    @Override
    protected MediaBuffer produce()
    {
        final AVElement upstream = findUpstream();

        final MediaBuffer buffer = upstream.getBuffer();

        return buffer;
    }
}
