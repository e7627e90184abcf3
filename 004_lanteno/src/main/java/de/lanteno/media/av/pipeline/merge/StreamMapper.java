/*
 * Renumbers the streams of several inputs into one merged list for MergedPipeline. Each stream of
 * each input, in input order, is copied with a stream builder of matching type and given the next
 * global index, so inputs with two and one streams yield indices 0, 1 and 2. A bidirectional map
 * links each original stream to its copy, and a second map records which input owns each copy.
 */
package de.lanteno.media.av.pipeline.merge;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.av.model.AudioStreamInfo;
import de.lanteno.media.av.model.DataStreamInfo;
import de.lanteno.media.av.model.MediaStream;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.model.VideoStreamInfo;
import de.lanteno.media.av.model.builder.AudioBuilder;
import de.lanteno.media.av.model.builder.DataBuilder;
import de.lanteno.media.av.model.builder.ParamsBuilder;
import de.lanteno.media.av.model.builder.StreamBuilder;
import de.lanteno.media.av.model.builder.VideoBuilder;
import de.lanteno.media.av.pipeline.PipelineStage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class StreamMapper implements Function {

    private List<PipelineStage> inputs;
    private List<StreamInfo> outputStreams = new ArrayList<>();
    private BiMap<StreamInfo, StreamInfo> streamMap = HashBiMap.create();
    private Map<StreamInfo, PipelineStage> pipelineByStream = new LinkedHashMap<>();

    StreamMapper(List<PipelineStage> inputs) {
        this.inputs = inputs;
        int streamCounter = 0;
        for (PipelineStage input : inputs) {
            for (StreamInfo stream : input.getMediaInfo().getStreams()) {
                StreamBuilder streamBuilder;
                // The first matching instanceof check picks the builder, so MediaStream is tested
                // before the specific types; any other type throws IllegalArgumentException and
                // aborts construction.
                if (stream instanceof MediaStream) {
                    streamBuilder = new ParamsBuilder();
                } else if (stream instanceof AudioStreamInfo) {
                    streamBuilder = new AudioBuilder();
                } else if (stream instanceof VideoStreamInfo) {
                    streamBuilder = new VideoBuilder();
                } else if (stream instanceof DataStreamInfo) {
                    streamBuilder = new DataBuilder();
                } else {
                    throw new IllegalArgumentException("Unsupported stream type: " + stream);
                }
                streamBuilder.from(stream);
                streamBuilder.setIndex(streamCounter++);
                StreamInfo i = streamBuilder.build();
                outputStreams.add(i);
                streamMap.put(stream, i);
                pipelineByStream.put(i, input);
            }
        }
    }

    /**
     * map and lookup both go from an input's stream to its merged copy, returning null for a
     * stream no input declared.
     */
    public StreamInfo map(StreamInfo from) {
        return streamMap.get(from);
    }

    List<PipelineStage> getInputs() {
        return inputs;
    }

    List<StreamInfo> getOutputStreams() {
        return outputStreams;
    }

    /**
     * Uses the inverse view to turn a merged stream back into the stream its input knows.
     */
    StreamInfo unmap(StreamInfo stream) {
        return streamMap.inverse().get(stream);
    }

    StreamInfo lookup(StreamInfo in) {
        return streamMap.get(in);
    }

    /**
     * Keyed by merged streams, so passing an input's original stream returns null.
     */
    PipelineStage ownerOf(StreamInfo stream) {
        return pipelineByStream.get(stream);
    }

    /**
     * Lets the mapper serve as a Function; a non-StreamInfo argument fails with
     * ClassCastException.
     */
    @Override
    public Object apply(Object o) {
        return map((StreamInfo) o);
    }
}
