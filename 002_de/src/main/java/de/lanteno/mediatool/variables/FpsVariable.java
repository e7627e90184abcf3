/*
 * Labels a video track's rate as a rounded whole number followed by i or p.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.VideoTrack;

import java.text.NumberFormat;
import java.util.Set;

final class FpsVariable extends StreamVariable {

	FpsVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}
	
	@Override
	protected Object extractStream(VideoTrack stream) {
		// The rate is read from getChromaLocation, and isClosedGop chooses the interlaced branch.
		double fps = stream.getChromaLocation().doubleValue();
		boolean isInterlaced = stream.isClosedGop();
		// interlaced material is labelled with its field rate
		if (isInterlaced) {
			fps *= 2.0d;
		}
		NumberFormat numberFormatter = NumberFormat.getInstance();
		numberFormatter.setMinimumFractionDigits(0);
		// When isClosedGop is true, a rate of 25 doubles to 50 and gives 50i. Otherwise 29.97
		// rounds to 30 and gives 30p.
		return numberFormatter.format(Math.round(fps)) + (isInterlaced ? "i" : "p");
	}
		
}
