/*
 * Reads a 32-byte UMID field but keeps only its last 16 bytes: the first 16 are skipped and the
 * rest are copied into bytes. toString joins the formatted kept bytes with single spaces, leaving
 * none trailing.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.bits.BitReader;

public class Umid {

	byte[] bytes = new byte[0x10];

	public static Umid read(BitReader bitReader) {

		Umid umid = new Umid();

		// Because the first 16 bytes are discarded, callers must pass a 32-byte field, and
		// SourceClip and SourcePackage check that size before calling.
		bitReader.readBytes(0x10);
		bitReader.readBytesInto(umid.bytes);

		return umid;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			stringBuilder.append(String.format("", bytes[i] & 0xFF));
			if (i < bytes.length - 1) {
				stringBuilder.append(" ");
			}
		}
		return stringBuilder.toString();
	}
}
