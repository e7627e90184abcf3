/*
 * Builds the chain of links and, for each stream index, one output stream fed by that index's
 * stream in every link in chain order. Each route gets an offset from the start times of the
 * earlier links' streams at its index, and routes translate between input and output streams and
 * times. Lookups scan the flat route list by input stream, output stream, type or time.
 */
package de.lanteno.media.av.pipeline.multi;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;

import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.BaseStreamBuilder;
import de.lanteno.media.av.container.impl.DataStreamBuilder;
import de.lanteno.media.av.container.impl.SubtitleStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Routes the streams of a chain of {@link PipelineNode pipelines} to combined output streams. */
class StreamRouter2
		implements Function {

	private PipelineLink head;
	private List<Route> routes = new ArrayList<>();
	private List<Stream2> outputStreams = new ArrayList<>();
	private TimeValue totalPosition;

	/**
	 * Creates a new router wrapping the given list of {@link PipelineNode pipelines}.
	 *
	 * @param pipelines
	 *            The pipelines are wrapped in the given order.
	 */
	StreamRouter2(List<PipelineNode> pipelines) {
		this.head = buildChain(pipelines);
		Stream2 prevStream;

		// Routes are grouped by stream index, each group keeping chain order, so stream i of every
		// link feeds output i.
		ArrayListMultimap<Integer, Route> routes = ArrayListMultimap.create();
		totalPosition = TimeValue.ZERO;
		for (PipelineLink p : head) {
			MediaContainer desc = p.pipeline.getDescriptor();
			// The sum of every descriptor's getDuration becomes the output container duration.
			totalPosition = totalPosition.plus(desc.getDuration());
			List<Stream2> input = desc.getStreams();
			for (int i = 0; i < input.size(); i++) {
				Stream2 stream = input.get(i);
				routes.put(i, new Route(p, stream, i));
			}
		}
		// note: assumes stream types don't change between input streams!
		for (Integer i : routes.keySet()) {
			List<Route> r = routes.get(i);
			// The first link's stream decides the output stream's type and properties.
			prevStream = r.get(0).stream;
			TimeValue offset = TimeValue.ZERO;
			for (Route route : r) {
				route.offset = offset;
				// Start times 2s, 3s and 4s give offsets 0s, 2s and 5s; the loop ends with 9s.
				offset = offset.plus(route.stream.getStartTime());
			}

			BaseStreamBuilder<?> bob;
			if (prevStream instanceof VideoStream) {
				bob = new VideoStreamBuilder();
			} else if (prevStream instanceof AudioStream) {
				bob = new AudioStreamBuilder();
			} else if (prevStream instanceof MetaStream) {
				bob = new SubtitleStreamBuilder();
			} else if (prevStream instanceof TextStream) {
				bob = new DataStreamBuilder();
			} else {
				// Any other stream type throws IllegalArgumentException.
				throw new IllegalArgumentException("Unsupported stream type: " + prevStream);
			}
			bob.fromStream(prevStream);
			// The output's duration is the final accumulated value, 9s in the example above.
			bob.setDuration(offset);
			bob.setIndex(r.get(0).index);
			Stream2 output = bob.build();
			this.outputStreams.add(output);

			// Every route of the group shares one output stream, which resolveOutput returns for
			// any of their inputs.
			for (Route route : r) {
				route.outputStream = output;
				this.routes.add(route);
			}
		}

	}

	/**
	 * Returns the first pipeline in the list, reachable through the iterator of the
	 * head element.
	 */
	private static PipelineLink buildChain(List<PipelineNode> list) {
		// Links each node both ways to its neighbours and to the first node; an empty list yields
		// null.
		PipelineLink first = null;
		PipelineLink prev = null;
		for (PipelineNode spline : list) {
			PipelineLink pw = new PipelineLink(spline);
			if (first == null) {
				first = pw;
			}
			pw.first = first;
			if (prev != null) {
				pw.previous = prev;
				prev.next = pw;
			}
			prev = pw;
		}
		return first;
	}

	PipelineLink getHead() {
		return head;
	}

	public Stream2 resolveOutput(Stream2 inStream) {
		return findRouteByStream(inStream).outputStream;
	}

	List<Stream2> getOutputs() {
		return outputStreams;
	}

	TimeValue getTotalPosition() {
		return totalPosition;
	}

	List<Route> routesFor(Stream2 stream) {
		// Collects every route whose output is the given stream, one per link that has that index.
		return routes.stream().filter(route -> route.outputStream.equals(stream)).collect(Collectors.toList());
	}

	Route routeFor(Stream2 stream) {
		return routes.stream().filter(route -> route.outputStream.equals(stream)).findFirst().orElse(null);
	}

	Route findRouteMatching(Predicate<Stream2> predicate, TimeValue time) {
		// Among matching routes whose offset is not after the time, the largest offset wins;
		// offsets 0s, 10s and 25s at time 12s pick 10s. Returns null when none qualify.
		return routes.stream()
				.filter(route -> predicate.apply(route.outputStream) && time.compare(route.offset) >= 0)
				.sorted((r1, r2) -> r2.offset.compare(r1.offset)).findFirst().orElse(null);
	}

	Route findRouteOfType(Stream2 type, TimeValue time) {
		return routes.stream()
				.filter(route -> route.outputStream.getTrackId() == type.getTrackId() && time.compare(route.offset) >= 0)
				.sorted((r1, r2) -> r2.offset.compare(r1.offset)).findFirst().orElse(null);
	}

	Route findRouteByStream(Stream2 inStream) {
		// Matches by input stream and returns the first route, or null when none matches.
		return routes.stream().filter(r -> inStream.equals(r.stream)).findFirst().orElse(null);
	}

	@Override
	public Object apply(Object input) {
		// The input is cast to Stream2, so any other type throws ClassCastException.
		return resolveOutput((Stream2) input);
	}

}
