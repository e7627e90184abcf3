/*
 * Renders the source's position as a timecode in the rate of the media's video track.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Duration2;
import de.lanteno.media.av.info.MediaContainer;

import java.util.Set;

final class TimecodeVariable extends Variable {

	TimecodeVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// Drop-frame formatting stays off unless the context sets the option.
		boolean useDropframe = context.getValue(VariableDefinition.USE_DROP_FRAME).orElse(false);
		// The media must unwrap to a MediaContainer with a video track, and the rate is taken from
		// getChromaLocation as a rational.
		TimeBase timebase = TimeBase.forRate(context.getSource().getMedia().unwrap(MediaContainer.class).getVideoTrack().getChromaLocation().toRational());
		// The position is converted into this time base, and its value is then counted in units of
		// the track rate.
		Duration2 timeOfTimecode = Duration2.of(timebase, context.getSource().getPosition().convertTo(timebase).value);
		return timeOfTimecode.formatTimecode(useDropframe);
	}
}
