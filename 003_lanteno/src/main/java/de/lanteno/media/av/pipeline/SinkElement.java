package de.lanteno.media.av.pipeline;

/**
 * Pipeline element with no output stream
 *
 */
public interface SinkElement extends AVPipeline2  {

}
