package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.pipeline.AVPipelineImpl.Visitor;
import de.lanteno.media.av.streams.Stream2;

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

    /**
     * Configures each element: it starts with every upstream stream ignored, then links its
     * selectors (a source has no upstream).
     */
    static Visitor configureVisitor()
    {
        return element -> {
            if (!(element instanceof Source))
            {
                for (Stream2 stream : element.findUpstream().getStreams())
                {
                    element.getStreamView().addIgnoredStream(stream);
                }
            }
            try
            {
                element.linkSelectors();
            }
            catch (Exception e)
            {
                log.error("Pipeline failed during configure", e);
                throw new PipelineElementException(element, e);
            }
            log.debug("Configured element {}, outConfig {}", element, element.getStreamView());
        };
    }

    /**
     * Removes each element that has no stream to process; applied after configuration and before
     * preparing. Sources and sinks stay.
     */
    static Visitor unusedRemover()
    {
        return element -> {
            if (element instanceof Sink || element instanceof Source)
            {
                return;
            }
            for (Stream2 stream : element.getStreams())
            {
                if (element.getStreamView().getOperation(stream) != StreamAction.IGNORE)
                {
                    return;
                }
            }
            log.debug("Removing unused element after configuration: {}", element);
            if (element.getPipeline().removeElement(element))
            {
                element.dispose();
            }
        };
    }

    /**
     * Starts each element's children once the pipeline is configured.
     */
    static Visitor prepareVisitor()
    {
        return element -> {
            try
            {
                element.start2();
            }
            catch (Exception e)
            {
                log.error("Pipeline failed during prepare");
                throw new PipelineElementException(element, e);
            }
        };
    }
}
