/*
 * Builds the output stream list for a MultiPipeline by copying each stream of each source node
 * with a new index, and keeps lookups in both directions. A bidirectional map links each source
 * stream to its copy. A second map, kept in insertion order, gives the node that owns each copy.
 * The maps and the output list are filled only in the constructor; afterwards they are read only.
 */
package de.lanteno.media.av.pipeline.multi;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.BaseStreamBuilder;
import de.lanteno.media.av.container.impl.DataStreamBuilder;
import de.lanteno.media.av.container.impl.SubtitleStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class StreamRouter implements Function {

    private List<PipelineNode> sources;

    private List<Stream2> outputStreams = new ArrayList<>();
    private BiMap<Stream2, Stream2> streamMap = HashBiMap.create();
    private Map<Stream2, PipelineNode> streamOwners = new LinkedHashMap<>();

    StreamRouter(List<PipelineNode> sources) {
        this.sources = sources;

        // i counts across all sources, so indices run without gaps over the merged list. For
        // example, a first source with two streams and a second with one give indices 0, 1, 2.
        int i = 0;
        for (PipelineNode source : sources) {
            for (Stream2 stream : source.getDescriptor().getStreams()) {

                BaseStreamBuilder builder;
                // The builder is chosen by the stream's class: MetaStream uses
                // SubtitleStreamBuilder and TextStream uses DataStreamBuilder. Any other type
                // throws IllegalArgumentException and aborts construction.
                if (stream instanceof VideoStream) {
                    builder = new VideoStreamBuilder();
                } else if (stream instanceof AudioStream) {
                    builder = new AudioStreamBuilder();
                } else if (stream instanceof MetaStream) {
                    builder = new SubtitleStreamBuilder();
                } else if (stream instanceof TextStream) {
                    builder = new DataStreamBuilder();
                } else {
                    throw new IllegalArgumentException("Unsupported stream type: " + stream);
                }

                builder.fromStream(stream);
                builder.setIndex(i++);
                Stream2 mapped = builder.build();

                outputStreams.add(mapped);
                // HashBiMap.put throws IllegalArgumentException when an equal copy is already
                // mapped from another source stream.
                streamMap.put(stream, mapped);
                streamOwners.put(mapped, source);
            }
        }
    }

    public Stream2 getOutput(Stream2 source) {
        return streamMap.get(source);
    }

    List<PipelineNode> getSources() {
        return sources;
    }

    List<Stream2> getOutputStreams() {
        return outputStreams;
    }

    /**
     * Reverse lookup from output stream to source stream; an unknown stream gives null.
     */
    Stream2 getInput(Stream2 source) {
        return streamMap.inverse().get(source);
    }

    Stream2 findOutput(Stream2 source) {
        return streamMap.get(source);
    }

    PipelineNode getOwner(Stream2 source) {
        return streamOwners.get(source);
    }

    /**
     * Lets the router serve as a Function from source stream to output stream.
     */
    @Override
    public Object apply(Object stream) {
        return getOutput((Stream2) stream);
    }
}
