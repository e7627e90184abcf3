/*
 * Static helpers for contexts: findPrimary picks the single primary context of a set, and
 * fromCategory maps a media type to the context of the same name.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MediaType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class VariableContexts {

	public static VariableContext findPrimary(Set<VariableContext> contexts) {
		List<VariableContext> pm = contexts.stream().filter(VariableContext::getPrimary).collect(Collectors.toList());
		// A set of {TRANSCODING, VIDEO} gives TRANSCODING. A set with no primary context or with
		// two of them throws IllegalArgumentException.
		if (pm.size()==1) {
			return pm.get(0);
		}
		throw new IllegalArgumentException("Exactly one primary context required");
	}
	
	public static VariableContext fromCategory(MediaType category) {
		// A null category throws NullPointerException from the switch.
		switch(category) {
		case VIDEO:
			return VariableContext.VIDEO;
		case AUDIO:
			return VariableContext.AUDIO;
		case IMAGE:
			return VariableContext.IMAGE;
		case TEXT:
			return VariableContext.TEXT;
		case APPLICATION:
			return VariableContext.APPLICATION;
		default:
			throw new IllegalArgumentException("Unknown category " + category);
		
		}
	}
}
