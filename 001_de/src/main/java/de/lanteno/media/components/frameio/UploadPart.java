/*
 * Holds one part's bytes read from disk, together with the MD5 digest computed over exactly those
 * bytes.
 */
package de.lanteno.media.components.frameio;

class UploadPart {
	final byte[] bytes;
	private final byte[] md5;

	UploadPart(byte[] bytes, byte[] md5) {
		this.bytes = bytes;
		this.md5 = md5;
	}

	byte[] getBytes() {
		return this.bytes;
	}

	byte[] getMd5() {
		return this.md5;
	}
}
