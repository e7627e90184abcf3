package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.pipeline.AVPipelineImpl.Visitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitors that pipelines and their users apply to every element.
 */
public final class Visitors
{

    private static Logger log = LoggerFactory.getLogger(Visitors.class);

    private Visitors()
    {
    }

    /**
     * Drops each element's queued buffers, so that the pipeline starts over, e.g. after a seek.
     */
    public static Visitor initVisitor()
    {
        return AVElement::reset;
    }

    /**
     * Stops each element and its children.
     */
    public static Visitor startVisitor()
    {
        return AVElement::stop;
    }

    /**
     * Disposes each element; a failure is logged and the walk goes on.
     */
    public static Visitor disposeVisitor()
    {
        return element -> {
            try
            {
                element.dispose();
            }
            catch (Exception e)
            {
                log.warn("Failed during dispose() on element " + element.getClass(), e);
            }
        };
    }
}
