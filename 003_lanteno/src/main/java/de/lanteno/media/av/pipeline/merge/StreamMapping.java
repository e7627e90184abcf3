/*
 * Builds the track translation table for MultiplexPipeline. The constructor walks each child
 * pipeline's tracks in order and creates an output track with a builder chosen by the input's
 * class. It copies the input's settings into that builder and gives the result the next running
 * index. Each input-to-output pair goes into a bidirectional map, and each output track is tied to
 * its producing pipeline. Lookups in both directions and the owner lookup serve the pipeline's
 * stream control and frame relabeling.
 */
package de.lanteno.media.av.pipeline.merge;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.stream.AudioTrack2;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.stream.VideoTrackEntry;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.DataStreamBuilder;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.builder.SubtitleStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@SuppressWarnings(
{ "rawtypes", "unchecked" })
class StreamMapping implements Function
{
	private List<Pipeline> pipelines;

	private List activeStreams = new ArrayList();

	// Maps input track to output track; the inverse view turns output tracks back into the child's
	// track.
	private BiMap streamMapping = HashBiMap.create();

	// Maps each output track to the child pipeline that produces it, kept in insertion order.
	private Map<Track, Pipeline> owners = new LinkedHashMap<>();

	StreamMapping(List<Pipeline> outputs)
	{
		this.pipelines = outputs;
		// Indices run across all children: two tracks from the first child and one from the second
		// become indices 0, 1 and 2.
		int count = 0;
		for (Pipeline pipeline : outputs) {
			for (Track in : pipeline.getOutputConfig().getTracks()) {
				StreamBuilder out;
				// The instanceof checks are tried in order and the first match decides; a track of
				// any other class throws, which aborts construction.
				if (in instanceof VideoTrack) {
					out = new VideoStreamBuilder();
				}
				else if (in instanceof Picture) {
					out = new AudioStreamBuilder();
				}
				else if (in instanceof AudioTrack2) {
					out = new SubtitleStreamBuilder();
				}
				else if (in instanceof VideoTrackEntry) {
					out = new DataStreamBuilder();
				}
				else {
					throw new IllegalArgumentException("Unsupported stream type: " + in);
				}
				out.copyFrom(in);
				out.setIndex(count++);
				Track stream = out.build();
				activeStreams.add(stream);
				// HashBiMap rejects a value that is already mapped from another key, so every
				// built output track must be distinct.
				streamMapping.put(in, stream);
				owners.put(stream, pipeline);
			}
		}
	}

	public Track mapToOutput(Track forStream)
	{
		return (Track) streamMapping.get(forStream);
	}

	List<Pipeline> getPipelines()
	{
		return pipelines;
	}

	List getOutputStreams()
	{
		// Returns the internal list itself, so callers share the same instance.
		return activeStreams;
	}

	Track toInput(Track stream)
	{
		return (Track) streamMapping.inverse().get(stream);
	}

	Track mapToOutputOf(Track original)
	{
		return (Track) streamMapping.get(original);
	}

	Pipeline getOwner(Track stream)
	{
		return owners.get(stream);
	}

	// Lets the mapping be passed where a Function is expected; the argument must be a Track.
	@Override
	public Object apply(Object r)
	{
		return mapToOutput((Track) r);
	}
}
