package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.SourceItem;

import java.text.NumberFormat;
import java.util.Set;

class FrameRateVariable extends VideoTrackVariable {

	FrameRateVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object computeValue(SourceItem sourceItem, VideoStream s) {
		double rate = s.getFrameRate().doubleValue();
		// An interlaced stream has its rate doubled and gets the suffix
		// "i": for example, 25 gives "50i". A progressive one: 23.976 rounds to "24p".
		boolean interlaced = s.isInterlaced();
		if (interlaced) {
			rate = 2 * rate;
		}
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(0);
		return formatter.format(Math.round(rate)) + (interlaced ? "i" : "p");
	}

}
