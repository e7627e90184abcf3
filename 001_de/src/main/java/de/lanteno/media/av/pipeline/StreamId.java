/*
 * Names a stream in the pipeline graph and records the IDs it was derived from, the owning graph
 * and the action that created it.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

public class StreamId {

    private String id;
    private ImmutableList<StreamId> inputs;
    private PipelineStreams graph;
    private StreamAction operation;

    StreamId(String id, ImmutableList<StreamId> inputs, PipelineStreams graph, StreamAction operation) {
        this.id = id;
        this.inputs = inputs;
        this.graph = graph;
        this.operation = operation;
    }

    public StreamAction getOperation() {
        return operation;
    }

    public ImmutableList<StreamId> getInputs() {
        return inputs;
    }

    public PipelineStreams getGraph() {
        return graph;
    }

    /**
     * Equality and hash code use only the id string, so two instances with the same string are
     * equal even when their inputs, graph or action differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreamId)) {
            return false;
        }
        StreamId that = (StreamId) o;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "[StreamID: " + id + "]";
    }
}
