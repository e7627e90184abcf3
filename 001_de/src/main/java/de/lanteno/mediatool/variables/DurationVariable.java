/*
 * Gives a duration in seconds with exactly two decimals and an "s" suffix, formatted for the
 * default locale. The source item's clip duration takes precedence over the container's duration.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

class DurationVariable extends AvMetadataVariable {

	DurationVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object evaluateAvMetadata(SourceItem si, MediaContainer c) {
		NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		
		double metadataDuration = c.getDuration().getSeconds();
		TimeValue siDuration = si.getClipDuration();
		// A missing or zero clip duration falls back to the container's duration. For example,
		// 12.5 seconds of metadata give "12.50s" in a locale that uses a decimal point.
		if (siDuration==null || siDuration.equals(TimeValue.ZERO)) {
			Variables.LOGGER.debug("Using metadata duration {}", metadataDuration);
			return formatter.format(metadataDuration) + "s";
		}
		Variables.LOGGER.debug("Using source item duration {} (metadata = {})", siDuration, metadataDuration);
		return formatter.format(siDuration.getSeconds()) + "s";
	}
}
