/*
 * Maps one input stream of one chained pipeline onto a shared output stream, shifting times by the
 * route's offset; with offset 10s, input 2s becomes output 12s and back.
 */
package de.lanteno.media.av.pipeline.multi;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

class Route {
	PipelineLink owner;
	Stream2 stream;
	int index;
	TimeValue offset;
	Stream2 outputStream;

	Route(PipelineLink owner, Stream2 stream, int index) {
		this.owner = owner;
		this.stream = stream;
		this.index = index;
	}

	TimeValue toOutputTime(TimeValue inputTime) {
		return offset.plus(inputTime).convertTo(outputStream.getTimeBase());
	}

	TimeValue toInputTime(TimeValue outputTime) {
		return outputTime.minus(offset).convertTo(stream.getTimeBase());
	}

}
