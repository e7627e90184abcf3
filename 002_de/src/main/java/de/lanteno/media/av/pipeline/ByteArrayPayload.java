/*
 * Exposes a byte array as a Payload: length is the array length and toByteBuffer wraps the array
 * itself, without copying.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.info.meta.Payload;

import java.nio.ByteBuffer;

class ByteArrayPayload implements Payload {

	final byte[] bytes;
	final AACEncoder owner;

	ByteArrayPayload(AACEncoder owner, byte[] bytes) {
		this.owner = owner;
		this.bytes = bytes;
	}

	@Override public int length() {
		return bytes.length;
	}

	@Override public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(bytes);
	}
}
