/*
 * Merges several source pipeline nodes into one node whose streams are renumbered copies of every
 * source stream. A StreamRouter built at construction maps each output stream to its source stream
 * and to the node that owns it. Stream operations such as queueFor, removeStream and
 * containsStream are forwarded to the owner under the source stream. produce pulls from the owner
 * of the next wanted stream and relabels the buffer with the output stream. The lock guards
 * pendingState between seek and produce, and a stored seek is applied to every source at the start
 * of the next produce.
 */
package de.lanteno.media.av.pipeline.multi;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.content.ByteSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.NodeFactory;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MultiPipeline extends AVElement implements PipelineNode {

    private MediaContainer streamInfo;
    private final StreamRouter router;
    private Lock lock = new ReentrantLock();
    private TimeValue pendingState = null;

    /**
     * The descriptor is copied from the first node, with the bit rate summed over all nodes and
     * the streams replaced by the router's output streams. For example, nodes at 128000 and
     * 2000000 bit/s give 2128000. An empty list fails at nodes.get(0).
     */
    private MultiPipeline(List<PipelineNode> nodes) {
        super(nodes);

        this.router = new StreamRouter(nodes);

        final MediaContainer container = nodes.get(0).getDescriptor();
        AVContainerBuilder builder = new AVContainerBuilder();
        builder.from(container);
        builder.setBitRate(nodes.stream().mapToLong(p -> p.getDescriptor().getBitRate()).sum());
        builder.setStreams(router.getOutputStreams());
        streamInfo = builder.build();
    }

    public static PipelineNode create(NodeFactory factory, ByteSource... sources) {
        return create(factory, Lists.newArrayList(sources));
    }

    /**
     * Each source becomes one node through the factory, in iteration order, and this order fixes
     * the order and indices of the output streams.
     */
    public static PipelineNode create(NodeFactory factory, Iterable<? extends ByteSource> sources) {
        final List<PipelineNode> nodes = new ArrayList<>();

        for (ByteSource source : sources) {
            nodes.add(factory.create(source));
        }

        return new MultiPipeline(nodes);
    }

    public static PipelineNode of(PipelineNode... nodes) {
        return new MultiPipeline(Lists.newArrayList(nodes));
    }

    public static PipelineNode of(Iterable<? extends PipelineNode> nodes) {
        return new MultiPipeline(Lists.newArrayList(nodes));
    }

    /**
     * Maps a source stream to its renumbered output stream. A stream that belongs to no source
     * gives null.
     */
    @Override
    protected Stream2 process(Stream2 source) {
        return router.getOutput(source);
    }

    /**
     * Adds each output stream that the current filter predicate accepts to the stream graph before
     * the base class links its selectors.
     */
    @Override
    protected void linkSelectors() {
        StreamGraph graph = getStreamView();

        streamInfo.getStreams()
                .stream()
                .filter(stream -> ((Predicate) getFilters().getValue()).apply(stream))
                .forEach(graph::addStream);

        super.linkSelectors();
    }

    @Override
    public MediaContainer getDescriptor() {
        return streamInfo;
    }

    /**
     * The seek target is only stored here. The next produce() call applies it to every source node.
     */
    @Override
    public void seek(TimeValue target) {
        lock.lock();
        try {
            pendingState = target;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected MediaBuffer produce() {
        lock.lock();
        try {
            // The pending seek runs before any buffer is pulled, so the next buffer already comes
            // from the new position in every source.
            if (pendingState != null) {
                router.getSources().forEach(node -> node.seek(pendingState));
                // Cleared so that the same seek is not applied again on the following call.
                pendingState = null;
            }
        } finally {
            lock.unlock();
        }

        List<Stream2> wanted = getOutputStreams();
        // The scratch chooses which wanted output stream to serve next; only that stream's owning
        // node is asked for a buffer.
        Stream2 stream = getScratch().setStreams(wanted).nextStream();
        PipelineNode node = router.getOwner(stream);

        MediaBuffer source = node.getBuffer();
        FlowControl flow = source.getMetadata(FlowControl.class);
        // CANCEL is passed on unchanged, without relabelling its stream.
        if (FlowControl.CANCEL == flow) {
            return source;
        }

        final Stream2 sourceStream = source.getMetadata(Stream2.class);
        // The buffer names its source stream, and the router translates it into this node's output
        // stream.
        final Stream2 outputStream = router.findOutput(sourceStream);

        MediaBufferBuilder builder = MediaBufferBuilder.from(source, MetadataMode.PROPAGATE);
        builder.setMetadata(Stream2.class, outputStream);

        // EOS is returned after relabelling, so downstream sees the end of the output stream
        // rather than the source one.
        if (FlowControl.EOS == flow) {
            return builder.build();
        }

        // Sample and ChunkIndex are copied onto the new buffer only when the source buffer has
        // them.
        Sample sample = source.findMetadata(Sample.class);
        if (sample != null) {
            builder.setMetadata(Sample.class, sample);
        }

        ChunkIndex index = source.findMetadata(ChunkIndex.class);
        if (index != null) {
            builder.setMetadata(ChunkIndex.class, index);
        }

        return builder.build();
    }

    /**
     * Translates the output stream back to its source stream and forwards the call to the owning
     * node.
     */
    @Override
    public void queueFor(Stream2 stream) {
        PipelineNode node = router.getOwner(stream);
        node.queueFor(router.getInput(stream));
    }

    @Override
    public void removeStream2(Stream2 stream) {
        PipelineNode node = router.getOwner(stream);
        node.removeStream2(router.getInput(stream));
    }

    @Override
    public boolean containsStream(Stream2 stream) {
        PipelineNode node = router.getOwner(stream);
        return node.containsStream(router.getInput(stream));
    }

    @Override
    public void reset() {
        // Sources are reset before this element's own state.
        router.getSources().forEach(Resettable::reset);
        super.reset();
    }

    /**
     * The stream is removed from its owner under the source stream, then from this element under
     * the output stream.
     */
    @Override
    public void removeStream(Stream2 stream) {
        PipelineNode node = router.getOwner(stream);
        Stream2 input = router.getInput(stream);

        node.removeStream(input);
        super.removeStream(stream);
    }

    @Override
    public void dispose() {
        // Disposes every source node before the base element.
        router.getSources().forEach(Disposable::dispose);
        super.dispose();
    }
}
