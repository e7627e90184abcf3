/*
 * Holds, in final fields set once by its constructor, parameter types, a media container, an audio
 * stream, an index, a name and a float, without checking them.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;

class CallSpec {
	final Class[] paramTypes;
	final MediaContainer target;
	final AudioStream context;
	final int index;
	final String name;
	final float value;

	CallSpec(
		Class[] paramTypes,
		MediaContainer target,
		AudioStream context,
		int index,
		String name,
		float value
	) {
		this.paramTypes = paramTypes;
		this.target = target;
		this.context = context;
		this.index = index;
		this.name = name;
		this.value = value;
	}
}
