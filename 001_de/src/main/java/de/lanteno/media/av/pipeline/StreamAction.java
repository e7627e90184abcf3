package de.lanteno.media.av.pipeline;

/**
 * What a pipeline does with a stream.
 */
public enum StreamAction {
    /**
     * Ignore stream
     */
    IGNORE,
    APPLY,
    ADD,
    COPY,
    /**
     * Split into multiple substreams
     */
    SPLIT,
    /**
     * Merge into one stream
     */
    MERGE
}
