/*
 * Presents a chain of input stages, organised by StreamRouter into branches, as one stage.
 * produceBuffer reads only from the branch findActiveNode picks, starting at currentNode and
 * following nextBranch, and rewrites each frame's stream and timestamps from that branch's input
 * time to output time via the route from routeFor. seek only records a target branch and input
 * time under the lock; produceBuffer applies it once findActiveNode returns a branch. When no
 * branch is left it emits EOS for the selector's first active stream.
 */
package de.lanteno.media.av.pipeline.merge;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.source.MediaSource;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.model.AvMetadataHolder;
import de.lanteno.media.av.model.FrameInfo;
import de.lanteno.media.av.model.SideData;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.model.StreamMatcher;
import de.lanteno.media.av.model.builder.PacketBuilder;
import de.lanteno.media.av.model.builder.StreamInfoBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineFactory;
import de.lanteno.media.av.pipeline.PipelineOutput;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.ThreadFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RoutedPipeline extends Pipeline implements PipelineStage {

    private AvMetadataHolder streamInfo;
    private StreamRouter router;

    private Lock lock = new ReentrantLock();
    /**
     * The branch reading starts from; replaced only when produceBuffer applies a pending seek, and
     * read by findActiveNode under the lock.
     */
    private PipelineBranch currentNode;
    private AvMetadata pendingFilter;

    /**
     * Set together with pendingFilter by seek and cleared together with it in produceBuffer.
     */
    private PipelineBranch nextNode;
    /**
     * Per-thread ThreadFilter, used only to choose the stream for the final EOS.
     */
    private ThreadLocal<ThreadFilter> pendingBuffers;

    private RoutedPipeline(List<PipelineStage> inputs) {
        super(inputs);
        this.pendingFilter = null;
        this.nextNode = null;
        this.pendingBuffers = newThreadSelector();
        this.router = new StreamRouter(inputs);

        // The root branch's stage supplies the base metadata, while duration and stream list come
        // from the router.
        this.currentNode = this.router.getRootBranch();
        PipelineStage firstStage = this.currentNode.stage;
        StreamInfoBuilder siBuilder = new StreamInfoBuilder();
        siBuilder.from(firstStage.getMediaInfo());
        siBuilder.setDuration(this.router.getTotalDuration());
        siBuilder.setStreams(this.router.getOutputStreams());
        streamInfo = siBuilder.build();
    }

    public static PipelineStage createAll(PipelineFactory factory,
                                          MediaSource... inputs) {
        return createAll(factory, Lists.newArrayList(inputs));
    }

    public static PipelineStage createAll(PipelineFactory factory,
                                          Iterable<? extends MediaSource> inputs) {
        List<PipelineStage> stages = new ArrayList<>();
        for (MediaSource input : inputs) {
            stages.add(factory.create(input));
        }

        return new RoutedPipeline(stages);
    }

    public static PipelineStage merge(PipelineStage... inputs) {
        return new RoutedPipeline(Lists.newArrayList(inputs));
    }

    public static PipelineStage merge(Iterable<? extends PipelineStage> inputs) {
        return new RoutedPipeline(Lists.newArrayList(inputs));
    }

    @Override
    protected StreamInfo mapStream(StreamInfo stream) {
        return this.router.mapStream(stream);
    }

    @Override
    protected void publishStreams() {
        PipelineOutput out = getOutput();
        streamInfo
                .getStreams()
                .stream()
                .filter(stream -> ((Predicate) getSettings().getStreamFilter()).apply(stream))
                .forEach(out::addStream);

        super.publishStreams();
    }

    @Override
    public AvMetadataHolder getMediaInfo() {
        return streamInfo;
    }

    @Override
    public void seek(AvMetadata metada) {
        lock.lock();
        try {
            // A strict stream match is tried first and a lenient one only when strict finds none;
            // the match converts the requested output time into that branch's input time.
            BranchMatch best = this.router.findMatch(StreamMatcher.strict(), metada);
            if (best == null) {
                best = this.router.findMatch(StreamMatcher.lenient(), metada);
            }
            this.pendingFilter = best.toInputTime(metada);
            this.nextNode = best.branch;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void selectStream(StreamInfo stream) {
        // One merged stream can map to streams in several branches, so selection is forwarded to
        // each match, while isStreamSelected asks only the first.
        this.router.matchesFor(stream).forEach(ntel -> ntel.branch.stage.selectStream(ntel.stream));
    }

    @Override
    public void deselectStream(StreamInfo stream) {
        this.router.matchesFor(stream).forEach(ntel -> ntel.branch.stage.deselectStream(ntel.stream));
    }

    @Override
    public boolean isStreamSelected(StreamInfo stream) {
        BranchMatch match = this.router.firstMatchFor(stream);
        return match.branch.stage.isStreamSelected(match.stream);
    }

    @Override
    protected AvProfiler produceBuffer() {
        PipelineBranch branch = findActiveNode();
        // findActiveNode found no branch left to read, so a synthetic EOS stands in for a frame.
        if (branch == null) {
            List<StreamInfo> possible = getActiveStreams();
            return FlowControl.eos(pendingBuffers.get()
                                         .select(possible)
                                         .first());
        }

        lock.lock();
        try {
            // A branch flagged for rewind is seeked to zero and reset before it is read again.
            if (branch.needsRewind) {
                branch.stage.seek(AvMetadata.ZERO);
                branch.stage.reset();
                branch.needsRewind = false;
            }
            // A pending seek overrides the rewind: the branches in the current branch's nodes are
            // cleared, reading switches to the seek's branch, and that branch is seeked to the
            // input time computed in seek.
            if (this.pendingFilter != null) {
                branch.nodes.forEach(PipelineBranch::clear);

                currentNode = nextNode;
                branch = currentNode;
                branch.needsRewind = false;
                branch.stage.seek(pendingFilter);

                pendingFilter = null;
                nextNode = null;
            }
        } finally {
            lock.unlock();
        }

        AvProfiler buffer = branch.stage.nextBuffer();
        FlowControl fc = buffer.get(FlowControl.class);
        if (FlowControl.CANCEL == fc) {
            return buffer;
        }

        StreamInfo inputStream = buffer.get(StreamInfo.class);
        AvMetadata mdt2 = buffer.getTimestamp();
        BranchMatch outputStream = this.router.routeFor(inputStream);

        // Skip hints are translated to output time, except a zero hint, which stays ZERO; the
        // result is a fresh skip frame aimed at the routed stream.
        if (FlowControl.SKIP == fc) {
            AvMetadata inputHint = buffer.get(AvMetadata.class);
            AvMetadata outputHint;
            if (inputHint.value == 0L) {
                outputHint = AvMetadata.ZERO;
            } else {
                outputHint = outputStream.toOutputTime(inputHint);
            }
            return FlowControl.skip(outputHint, outputStream.target);
        }

        // Data frames keep their payload but get the routed stream and a timestamp shifted to
        // output time; FrameInfo is rebuilt so both DTS and PTS move by the same mapping.
        FrameBuilder bufferBuilder = FrameBuilder.derive(buffer, TimestampPolicy.PROPAGATE);
        bufferBuilder.with(StreamInfo.class, outputStream.target);
        bufferBuilder.withTimestamp(outputStream.toOutputTime(mdt2));

        FrameInfo packet = buffer.find(FrameInfo.class);
        PacketBuilder outPacketBuider = null;
        if (packet != null) {
            outPacketBuider = new PacketBuilder();
            outPacketBuider.copyFrom(packet);
            outPacketBuider.setDts(outputStream.toOutputTime(packet.getDts()));
            outPacketBuider.setPts(outputStream.toOutputTime(packet.getPts()));
        }

        SideData spd = buffer.find(SideData.class);
        if (spd != null) {
            bufferBuilder.with(SideData.class, spd);
        }

        if (outPacketBuider != null) {
            bufferBuilder.with(FrameInfo.class, outPacketBuider.build());
        }

        AvProfiler out = bufferBuilder.buildDerived();
        // An EOS from one branch is not forwarded: the branch records the stream as ended and the
        // method recurses, letting findActiveNode move on, one stack frame per swallowed frame.
        if (FlowControl.isEos(out)) {
            branch.markEnded(out.get(StreamInfo.class));
            return produceBuffer();
        }

        // A payload-less skip frame whose time hint is zero is dropped the same way.
        if (FlowControl.isSkip(out) && out.get(AvMetadata.class).value == 0) {
            return produceBuffer();
        }

        return out;
    }

    /**
     * Walks from currentNode past branches whose active streams have all ended, or whose
     * selector-chosen stream has ended. The walk stops at a branch with no next branch; if that
     * branch has ended and no seek is pending, null is returned. Returns null when nextBranch
     * yields null.
     */
    private PipelineBranch findActiveNode() {
        List<StreamInfo> mappedStreams = getActiveStreams();

        // currentNode is read under the lock, but the walk below runs without it.
        lock.lock();
        PipelineBranch branch = currentNode;
        lock.unlock();

        while (branch.allEnded(mappedStreams)
            || branch.hasEnded(getStreamSelector().select(mappedStreams)
                                .first())) {
            if (!branch.hasNextBranch()) {
                // Returning the last branch while a seek is pending lets produceBuffer apply the
                // seek to it.
                return pendingFilter == null ? null : branch;
            }
            branch = branch.nextBranch();
            if (branch == null) {
                return null;
            }
        }

        return branch;
    }

    @Override
    public void reset() {
        lock.lock();
        try {
            // Only the branches in the current branch's nodes list are cleared and reset.
            currentNode.nodes
                    .forEach(branch -> {
                        branch.clear();
                        branch.stage.reset();
                    });
        } finally {
            lock.unlock();
        }
        super.reset();
    }

    @Override
    public void dispose() {
        lock.lock();
        try {
            // Disposes the stages of the branches in the current branch's nodes list.
            currentNode.nodes
                    .forEach(branch -> branch.stage.dispose());
        } finally {
            lock.unlock();
        }
        super.dispose();
    }
}
