/*
 * Combines several input stages into one stage that exposes all their streams renumbered by
 * StreamMapper. Each produceBuffer call asks the stream selector for the first of the active
 * streams, pulls the next frame from the input owning it and relabels the frame with the merged
 * stream, keeping its timestamps. Seeks are deferred: seek stores the target under the lock and
 * the next produceBuffer forwards it to every input. Stream selection, reset and disposal are
 * forwarded to the owning input or to all inputs.
 */
package de.lanteno.media.av.pipeline.merge;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.source.MediaSource;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.model.AvMetadataHolder;
import de.lanteno.media.av.model.FrameInfo;
import de.lanteno.media.av.model.SideData;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.model.builder.StreamInfoBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineFactory;
import de.lanteno.media.av.pipeline.PipelineOutput;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.StageOps;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MergedPipeline extends Pipeline implements PipelineStage {

    private AvMetadataHolder streamInfo;
    private final StreamMapper mapper;

    private Lock lock = new ReentrantLock();
    /**
     * Holds the latest requested seek until produceBuffer applies it; a second seek before then
     * replaces the first, and null means none is pending.
     */
    private AvMetadata pendingUpdate = null;

    private MergedPipeline(List<PipelineStage> inputs) {
        super(inputs);
        this.mapper = new StreamMapper(inputs);

        // Base metadata comes from the first input, so inputs must not be empty. Duration is the
        // longest of all inputs, e.g. 10000 and 5000 give 10000.
        AvMetadataHolder inputInfo = inputs.get(0).getMediaInfo();
        StreamInfoBuilder siBuilder = new StreamInfoBuilder();
        siBuilder.from(inputInfo);
        siBuilder.setDuration(inputs.stream()
                .mapToLong(input -> input.getMediaInfo()
                        .getDuration())
                .max()
                .getAsLong());
        siBuilder.setStreams(mapper.getOutputStreams());
        streamInfo = siBuilder.build();
    }

    public static PipelineStage createAll(PipelineFactory factory,
                                          MediaSource... inputs) {
        return createAll(factory, Lists.newArrayList(inputs));
    }

    /**
     * Stages are created in the iteration order of inputs, which fixes the merged stream indices.
     */
    public static PipelineStage createAll(PipelineFactory factory,
                                          Iterable<? extends MediaSource> inputs) {
        List<PipelineStage> stages = new ArrayList<>();
        for (MediaSource input : inputs) {
            stages.add(factory.create(input));
        }

        return new MergedPipeline(stages);
    }

    public static PipelineStage merge(PipelineStage... inputs) {
        return new MergedPipeline(Lists.newArrayList(inputs));
    }

    public static PipelineStage merge(Iterable<? extends PipelineStage> inputs) {
        return new MergedPipeline(Lists.newArrayList(inputs));
    }

    @Override
    protected StreamInfo mapStream(StreamInfo stream) {
        return mapper.map(stream);
    }

    /**
     * Only streams accepted by the settings' stream filter are added to the output before the base
     * class publishes.
     */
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
            pendingUpdate = metada;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The merged stream is translated back to the input's own StreamInfo, since the owning input
     * only knows its original streams.
     */
    @Override
    public void selectStream(StreamInfo stream) {
        mapper.ownerOf(stream)
                .selectStream(mapper.unmap(stream));
    }

    @Override
    public void deselectStream(StreamInfo stream) {
        mapper.ownerOf(stream)
                .deselectStream(mapper.unmap(stream));
    }

    @Override
    public boolean isStreamSelected(StreamInfo stream) {
        return mapper.ownerOf(stream)
               .isStreamSelected(mapper.unmap(stream));
    }

    @Override
    protected AvProfiler produceBuffer() {
        lock.lock();
        try {
            // Every input is seeked, not only the one currently read, so all inputs continue from
            // the same position.
            if (pendingUpdate != null) {
                mapper.getInputs()
                        .forEach(i -> i.seek(pendingUpdate));
                pendingUpdate = null;
            }
        } finally {
            lock.unlock();
        }

        // The selector's first active stream decides which input is read next; the frame may
        // belong to any of that input's streams, so its stream is looked up again from the frame.
        List<StreamInfo> mappedStreams = getActiveStreams();
        StreamInfo oldest = getStreamSelector()
                .select(mappedStreams)
                .first();

        PipelineStage input = mapper.ownerOf(oldest);
        AvProfiler buffer = input.nextBuffer();
        FlowControl fc = buffer.get(FlowControl.class);

        // CANCEL is passed through untouched, without mapping its stream.
        if (FlowControl.CANCEL == fc) {
            return buffer;
        }

        StreamInfo originalStream = buffer.get(StreamInfo.class);
        StreamInfo mappedStream = mapper.lookup(originalStream);
        FrameBuilder bufferBuilder = FrameBuilder.derive(buffer, TimestampPolicy.PROPAGATE);
        bufferBuilder.with(StreamInfo.class, mappedStream);

        // EOS frames carry only the relabelled stream; FrameInfo and SideData are copied only for
        // other frames.
        if (FlowControl.EOS == fc) {
            return bufferBuilder.buildDerived();
        }

        FrameInfo packet = buffer.find(FrameInfo.class);
        if (packet != null) {
            bufferBuilder.with(FrameInfo.class, packet);
        }

        SideData spd = buffer.find(SideData.class);
        if (spd != null) {
            bufferBuilder.with(SideData.class, spd);
        }

        return bufferBuilder.buildDerived();
    }

    @Override
    public void reset() {
        mapper.getInputs().forEach(StageOps::reset);
        super.reset();
    }

    @Override
    public void resetStream(StreamInfo stream) {
        // The owning input resets its original stream before the base class resets the merged one.
        mapper.ownerOf(stream).resetStream(mapper.unmap(stream));
        super.resetStream(stream);
    }

    @Override
    public void dispose() {
        mapper.getInputs().forEach(Disposable::dispose);
        super.dispose();
    }
}
