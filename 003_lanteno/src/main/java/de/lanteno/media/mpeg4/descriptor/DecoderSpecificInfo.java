/*
 * Reads a descriptor header, then copies as many following bytes as the decoded size into data.
 */
package de.lanteno.media.mpeg4.descriptor;

import java.nio.ByteBuffer;

public class DecoderSpecificInfo extends BaseDescriptor {

	private byte[] data;
	
	public byte[] getData() {
		return data;
	}

	@Override
	protected void parseHeader(byte tag, ByteBuffer buffer) {
		super.parseHeader(tag, buffer);
		data = new byte[getSize()];
		buffer.get(data);
	}

}
