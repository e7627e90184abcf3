/*
 * Factory methods returning Visitor callbacks that each act on one pipeline element during a
 * traversal. The configure, unused-remover and prepare visitors are meant to run in that order.
 * Configure marks every upstream stream as ignored and lets the element's prepare() keep what it
 * needs. The remover then drops elements that kept nothing, and prepare starts children. Failures
 * in configure and prepare are logged and rethrown as PipelineFailedException, while dispose
 * failures are only logged.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.pipeline.AVPipeline.Visitor;
import de.lanteno.media.av.stream.Track;

/**
 * Collection of visitors for pipeline elements.
 *
 */
public class PipelineVisitors {

    private static Logger log = LoggerFactory.getLogger(PipelineVisitors.class);

    public static Visitor createReleaseVisitor() {
        return new Visitor() {
            @Override
            public void visit(AVPipeline2 element) {
                // Delegates entirely to the element's reset(), with no exception handling, so a
                // failing reset escapes the visit.
                element.reset();
            }
        };
    }
    
    /**
     * removes all elements from the pipeline that have
     * no stream to process.
     * This visitor must be applied after configuration (and before preparing)
     * @return visitor removing unused elements
     */
    static Visitor createUnusedRemover() {
    	// An element is removed only if every one of its input streams is marked IGNORE; with no
    	// input streams the loop finds nothing to keep, so that element is removed too.
    	return (AVPipeline2 element) ->  {
            // The element must be a PipelineElement, because this cast runs before any type check
            // and otherwise throws ClassCastException.
            PipelineElement pe = (PipelineElement)element;
            if(element instanceof SinkElement || element instanceof ElementType2 || element instanceof SampleCopier) {
                //sink, source and copy elements are never removed
                return;
            }
            ImmutableList<Track> streams = pe.getInputStreams();
            StreamConfigurator view = pe.getStreamView();
            for (Track stream : streams) {
                if(view.getOperation(stream) != AVPipeline2.StreamAction.IGNORE) {
                    return;
                }
            }
            log.debug("Removing unused element after configuration: {}", pe);
            // The pipeline must be a DefaultAVPipeline, and dispose runs only when removeElement
            // reports that the element was actually removed.
            if(((DefaultAVPipeline)pe.getPipeline()).removeElement(pe)) {
                	pe.dispose();
            }
    	};
    }



    static Visitor createConfigureVisitor() {
        return new Visitor() {
            @Override
            public void visit(AVPipeline2 element) {
                PipelineElement pe = (PipelineElement) element;
                //start with all upstream streams ignored
                if(!(pe instanceof ElementType2)) {
                    // Every upstream stream is set to IGNORE first, so prepare() below must call
                    // keepStream for the streams this element handles; any stream left ignored is
                    // what the unused remover later checks.
                    ImmutableList<Track> outStreams = pe.findUpstream().getInputStreams();
                    StreamConfigurator view = pe.getStreamView();
                    for (Track stream : outStreams) {
                        view.ignoreStream(stream);
                    }
                }
                try {
                    pe.prepare();
                } catch(Exception e) {
                    log.error("Pipeline failed during configure", e);
                    throw new PipelineFailedException(pe, e);
                }
                log.debug("Configured element {}, outConfig {}", pe, pe.getStreamView());
            }
        };
    }

    static Visitor createPrepareVisitor() {
        return new Visitor() {
            @Override
            public void visit(AVPipeline2 element) {
                // The element must be a PipelineElement for this cast, and any exception from
                // startChildren is wrapped with the element.
                try {
                    ((PipelineElement) element).startChildren();
                } catch(Exception e) {
                    log.error("Pipeline failed during prepare");
                    throw new PipelineFailedException(element, e);                    
                }
            }
        };
    }
    
    static Visitor createStartVisitor() {
        return new Visitor() {
            @Override
            public void visit(AVPipeline2 element) {
                // Only PipelineElement instances are touched, and other visited elements are
                // passed over silently.
                if(element instanceof PipelineElement) {
                	PipelineElement pe = (PipelineElement) element;
                    pe.stopChildren();
                }
            }
        };
    }

    static Visitor createDisposeVisitor() {
        return new Visitor() {
            @Override
            public void visit(AVPipeline2 element) {
                if(element instanceof Disposable) {
                    // Dispose failures are logged with the element class and swallowed, so they do
                    // not escape visit().
                    try {
                        ((Disposable) element).dispose();
                    } catch(Exception e) {
                        log.warn("Failed during dispose() on element "+element.getClass(), e);
                    }
                }
            }
        };
    }

}
