package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.DefaultStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A helper for tracking stream actions.
 */
public class StreamGraph {

    /**
     * The view of the pipeline streams whose pipeline issues and maps the stream IDs.
     */
    private PipelineStreams graph;
    private AVPipelineImpl streamIds;

    /**
     * Copy-on-write: every change builds a new immutable list. A list already handed out never
     * changes.
     */
    private ImmutableList<StreamOperation> operations = ImmutableList.of();

    /**
     * Derived from operations: the outputs of all operations, in operation order. It is rebuilt
     * after every add, replace and remove.
     */
    private ImmutableList<Stream2> outStreams = ImmutableList.of();

    StreamGraph(PipelineStreams graph) {
        this.graph = graph;
        this.streamIds = graph.getPipeline();
        Preconditions.checkNotNull(graph);
        Preconditions.checkNotNull(streamIds);
    }

    /**
     * Adds an ignore action for the given stream. The stream stays an output
     * stream, but no output data is produced for it. If the stream already
     * takes part in an operation, that operation is replaced by the ignore action.
     *
     * @param stream stream to ignore
     */
    public void addIgnoredStream(Stream2 stream) {
        Preconditions.checkNotNull(stream);
        StreamId inStreamID = streamIds.getStreamId(stream);
        Preconditions.checkNotNull(inStreamID, "No streamID found for " + stream);
        // In and out are the same stream and the same ID. The stream stays listed as an output of
        // the graph.
        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.of(inStreamID);
        cfg.outStreamIDs = ImmutableList.of(inStreamID);
        cfg.inStreams = ImmutableList.of(stream);
        cfg.outStreams = ImmutableList.of(stream);
        cfg.operation = StreamAction.IGNORE;
        // Any operation the stream takes part in is found, as input or as output.
        StreamOperation existing = findOperation(stream);
        if (existing != null) {
            replaceOperation(existing, cfg);
        } else {
            addOperation(cfg);
        }
    }

    /**
     * Passes a stream through unchanged. Shortcut for
     * <code>{@link #applyStream(Stream2, Stream2)} (in, in)</code>.
     *
     * @param stream stream to pass
     */
    public void passThrough(Stream2 stream) {
        applyStream(stream, stream);
    }

    /**
     * Adds a new output stream that has no input stream.
     *
     * @param stream the stream to add
     */
    public void addStream(Stream2 stream) {
        Preconditions.checkNotNull(stream);
        // The new ID has no inputs, so it has no upstream.
        StreamId outStreamID = streamIds.createStreamId(ImmutableList.of(), this.graph, StreamAction.ADD);
        streamIds.putStreamId(stream, outStreamID);
        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.of();
        cfg.outStreamIDs = ImmutableList.of(outStreamID);
        cfg.inStreams = ImmutableList.of();
        cfg.outStreams = ImmutableList.of(stream);
        cfg.operation = StreamAction.ADD;
        addOperation(cfg);
    }

    /**
     * Removes the stream's ID and the operation the stream takes part in.
     *
     * @param stream the stream to remove
     * @throws IllegalArgumentException if there is no operation for the stream
     */
    public void removeStream(Stream2 stream) {
        Preconditions.checkNotNull(stream);
        // The ID is removed before the operation is looked up. If no operation exists, the ID is
        // already gone when the exception is thrown.
        Preconditions.checkNotNull(streamIds.removeStreamId(stream), "No streamID for " + stream);
        removeOperation(requireOperation(stream));
    }

    /**
     * Creates a copy of the stream <code>from</code> as <code>to</code>, with a new
     * stream ID derived from the one of <code>from</code>.
     *
     * @param from the original stream
     * @param to   the copied stream
     */
    public void copyStream(Stream2 from, Stream2 to) {
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        ((DefaultStream) to).delegate = from;
        StreamId inId = streamIds.getStreamId(from);
        Preconditions.checkNotNull(inId, "No streamID found for " + from);
        StreamId outId = streamIds.createStreamId(ImmutableList.of(inId), this.graph, StreamAction.COPY);
        streamIds.putStreamId(to, outId);
        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.of(inId);
        cfg.outStreamIDs = ImmutableList.of(outId);
        cfg.inStreams = ImmutableList.of(from);
        cfg.outStreams = ImmutableList.of(to);
        cfg.operation = StreamAction.COPY;
        // This adds an operation and does not replace one. `from` keeps whatever operation it
        // already has.
        addOperation(cfg);
    }

    /**
     * Takes the given input stream <code>in</code> and makes N equal copies of it.
     * The existing config for <code>in</code>, e.g. an ignore or pass-through action
     * will be replaced.
     *
     * @param in  input stream, will be replaced by the splits
     * @param out the outgoing streams
     */
    public void splitStream(Stream2 in, List<? extends Stream2> out) {
        Preconditions.checkNotNull(in);
        Preconditions.checkNotNull(out);
        Preconditions.checkArgument(!out.isEmpty());
        StreamId inStreamID = streamIds.getStreamId(in);
        Preconditions.checkNotNull(inStreamID, "No streamID found for " + in);
        List<StreamId> outStreamIDs = new ArrayList<>();
        // Each output gets its own new ID derived from the input's ID. The IDs follow the order of
        // `out`.
        for (Stream2 inputStream : out) {
            StreamId outStreamID = streamIds.createStreamId(ImmutableList.of(inStreamID), this.graph, StreamAction.SPLIT);
            outStreamIDs.add(outStreamID);
            streamIds.putStreamId(inputStream, outStreamID);
        }
        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.of(inStreamID);
        cfg.outStreamIDs = ImmutableList.copyOf(outStreamIDs);
        cfg.inStreams = ImmutableList.of(in);
        cfg.outStreams = ImmutableList.copyOf(out);
        cfg.operation = StreamAction.SPLIT;
        // `in` must already take part in an operation, such as pass-through or ignore. Otherwise
        // this throws, after the new IDs are already registered.
        replaceOperation(requireOperation(in), cfg);
    }

    /**
     * Merges multiple incoming streams into one outgoing stream.
     *
     * @param in  streams to merge; their current operations are dropped
     * @param out output stream
     */
    public void mergeStreams(List<Stream2> in, Stream2 out) {
        Preconditions.checkNotNull(out);
        Preconditions.checkNotNull(in);
        Preconditions.checkArgument(!in.isEmpty());
        List<StreamId> inStreamIDs = new ArrayList<>();
        // the incoming streams will be "moved" to the new output
        // and will be dropped
        for (Stream2 inputStream : in) {
            StreamId inStreamID = streamIds.getStreamId(inputStream);
            Preconditions.checkNotNull(inStreamID, "No streamID found for " + inputStream);
            inStreamIDs.add(inStreamID);
            // Each input's operation is removed as it is visited. An input without an operation
            // throws midway, after earlier inputs were already dropped.
            dropStream(inputStream);
        }
        // One ID for the output, derived from all input IDs in list order.
        StreamId outStreamID = streamIds.createStreamId(ImmutableList.copyOf(inStreamIDs), this.graph, StreamAction.MERGE);
        streamIds.putStreamId(out, outStreamID);

        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.copyOf(inStreamIDs);
        cfg.outStreamIDs = ImmutableList.of(outStreamID);
        cfg.inStreams = ImmutableList.copyOf(in);
        cfg.outStreams = ImmutableList.of(out);
        cfg.operation = StreamAction.MERGE;
        addOperation(cfg);
    }

    /**
     * Drops the given stream, i.e. removes the stream's operation.
     *
     * @param in input stream
     * @throws IllegalArgumentException if there is no operation for the stream
     */
    public void dropStream(Stream2 in) {
        Preconditions.checkNotNull(in);
        removeOperation(requireOperation(in));
    }

    /**
     * Returns the operation the stream takes part in, looked up among the input
     * streams first and then among the output streams.
     *
     * @param in the stream
     * @return the operation, or null if there is none
     */
    public StreamAction getOperation(Stream2 in) {
        // An input match wins. A stream that is the output of one operation and the input of
        // another reports the latter.
        for (StreamOperation sc : operations) {
            if (sc.inStreams.contains(in)) {
                return sc.operation;
            }
        }
        for (StreamOperation sc : operations) {
            if (sc.outStreams.contains(in)) {
                return sc.operation;
            }
        }
        return null;
    }

    /**
     * @param in the incoming stream
     * @return the outgoing stream
     * @throws IllegalArgumentException if there is no such stream or more than one
     */
    public Stream2 getOutputStream(Stream2 in) {
        // Uses the first operation, in list order, that has the stream as input.
        for (StreamOperation sc : operations) {
            if (sc.inStreams.contains(in)) {
                Preconditions.checkArgument(sc.outStreams.size() <= 1, "More than one output stream exist!");
                return sc.outStreams.get(0);
            }
        }
        throw new IllegalArgumentException("No matching output stream found!");
    }

    /**
     * @param in the incoming stream
     * @return the outgoing streams
     * @throws IllegalArgumentException if there is no such stream
     */
    public ImmutableList<Stream2> getOutputStreams(Stream2 in) {
        for (StreamOperation sc : operations) {
            if (sc.inStreams.contains(in)) {
                return sc.outStreams;
            }
        }
        throw new IllegalArgumentException("No matching output stream found!");
    }

    public ImmutableList<Stream2> getOutStreams() {
        return outStreams;
    }

    private void replaceOperation(StreamOperation oldCfg, StreamOperation cfg) {
        List<StreamOperation> ops = new ArrayList<>(this.operations);
        // Matches by identity, because StreamOperation does not override equals. The new operation
        // takes the old one's position, so the order of output streams is kept.
        boolean replaced = Collections.replaceAll(ops, oldCfg, cfg);
        Preconditions.checkArgument(replaced, "Could not find config to replace");
        this.operations = ImmutableList.copyOf(ops);
        rebuildOutStreams();
    }

    private void addOperation(StreamOperation cfg) {
        List<StreamOperation> ops = new ArrayList<>(this.operations);
        ops.add(cfg);
        this.operations = ImmutableList.copyOf(ops);
        rebuildOutStreams();
    }

    private void rebuildOutStreams() {
        List<Stream2> builder = new ArrayList<>();
        for (StreamOperation sc : operations) {
            builder.addAll(sc.outStreams);
        }
        this.outStreams = ImmutableList.copyOf(builder);
    }

    private void removeOperation(StreamOperation cfg) {
        List<StreamOperation> ops = new ArrayList<>(this.operations);
        // Removal is by identity. Removing an absent operation leaves the list unchanged.
        ops.remove(cfg);
        this.operations = ImmutableList.copyOf(ops);
        rebuildOutStreams();
    }

    private StreamOperation findOperation(Stream2 stream) {
        for (StreamOperation cfg : this.operations) {
            // Returns the first match in list order, whether the stream is an input or an output.
            if (cfg.inStreams.contains(stream) || cfg.outStreams.contains(stream)) {
                return cfg;
            }
        }
        return null;
    }

    private StreamOperation requireOperation(Stream2 stream) {
        StreamOperation oldCfg = findOperation(stream);
        if (oldCfg == null) {
            throw new IllegalArgumentException("No matching stream config found!");
        }
        return oldCfg;
    }

    /**
     * Replaces the operation of <code>in</code> by one that maps it to <code>out</code>,
     * which gets the stream ID of <code>in</code>.
     *
     * @param in  the incoming stream
     * @param out the outgoing stream
     */
    public void applyStream(Stream2 in, Stream2 out) {
        Preconditions.checkNotNull(in);
        Preconditions.checkNotNull(out);
        StreamId inStreamID = streamIds.getStreamId(in);
        Preconditions.checkNotNull(inStreamID, "No streamID found for " + in);
        // `out` shares the ID of `in`, so it keeps the input's identity in the graph.
        streamIds.putStreamId(out, inStreamID);
        StreamOperation cfg = new StreamOperation();
        cfg.inStreamIDs = ImmutableList.of(inStreamID);
        cfg.outStreamIDs = ImmutableList.of(inStreamID);
        cfg.inStreams = ImmutableList.of(in);
        cfg.outStreams = ImmutableList.of(out);
        cfg.operation = StreamAction.APPLY;
        replaceOperation(requireOperation(in), cfg);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("perStreamConfigs", operations)
                .add("outStreams", outStreams)
                .toString();
    }
}
