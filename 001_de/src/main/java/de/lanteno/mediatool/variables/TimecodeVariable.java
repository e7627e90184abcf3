/*
 * Produces the timecode at the source's clip offset. Only video or audio files that have a
 * container and at least one main stream get a value, and every other case returns null. The time
 * base and start time come from StartTimes for that container.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.StartTimes;

import java.io.IOException;
import java.util.Set;

class TimecodeVariable extends Variable {

	TimecodeVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// Drop-frame formatting and a zero-based start stay off unless the context sets them.
		boolean dropFrameTimecode = context.getValue(VariableDefinition.useDropFrame).orElse(false);
		boolean useZeroBasedTimeCode = context.getValue(VariableDefinition.useZeroBasedTimeCode).orElse(false);

		RegularFile file = context.getSource().getItem();
		MediaType category;
		// A failure to read the file type counts as no value, not as an error.
		try {
			category = file.getType().getMediaType();
		} catch (IOException e) {
			return null;
		}
		if (category != MediaType.VIDEO && category != MediaType.AUDIO) {
			return null;
		}
		MediaContainer container = file.adaptTo(MediaContainer.class);
		if (container==null) {
			Variables.LOGGER.debug("No AV metadata available");
			return null;
		}
		VideoStream videoStream = container.getMainVideoStream(); 
		AudioStream audioStream = container.getMainAudioStream(); 
		if(videoStream==null && audioStream==null) {
			Variables.LOGGER.debug("No audio- or video-stream available");
			return null;
		}
		TimeBase useTimebase = StartTimes.getTimeBase(container);
		long basePosition = StartTimes.getStartTime(container, useZeroBasedTimeCode);
		// clip offset expressed in the container's time base
		long position = context.getSource().getClipOffset().convertTo(useTimebase).ticks + basePosition;
		// A start of 1000 ticks plus an offset of 50 ticks gives the timecode for tick 1050,
		// formatted with or without drop frame.
		Timecode timecode = Timecode.ofTicks(useTimebase, position);
		return timecode.format(dropFrameTimecode);
	}

}
