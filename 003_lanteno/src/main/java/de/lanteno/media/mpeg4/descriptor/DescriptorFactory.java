/*
 * Maps a descriptor tag byte to its class, creates an instance reflectively and lets it parse
 * itself from the buffer.
 */
package de.lanteno.media.mpeg4.descriptor;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DescriptorFactory {

	private static Map<Integer, Class<? extends BaseDescriptor>> descriptorClasses = new HashMap<Integer, Class<? extends BaseDescriptor>>();

	static {
		descriptorClasses.put(0x03, EsDescriptor.class);
		descriptorClasses.put(0x04, DecoderConfigDescriptor.class);
		descriptorClasses.put(0x05, DecoderSpecificInfo.class);
	}

	public BaseDescriptor createDescriptor(ByteBuffer buffer) {
		byte tag = buffer.get();

		BaseDescriptor d = null;
		Class<? extends BaseDescriptor> descriptorClass = descriptorClasses
				.get((tag & 0x00ff));
		if (descriptorClass == null) {
			throw new IllegalArgumentException("unknown descriptor tag");
		}

		try {
			// Needs a public no-argument constructor; any reflection failure becomes a
			// RuntimeException.
			d = descriptorClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException();
		}
		d.parseHeader(tag, buffer);
		return d;
	}
}
