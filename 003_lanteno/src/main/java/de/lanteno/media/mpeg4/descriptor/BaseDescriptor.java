package de.lanteno.media.mpeg4.descriptor;

import java.nio.ByteBuffer;

public class BaseDescriptor {

	private byte tag;
	private int size;
	
	public byte getTag() {
		return tag;
	}
	
	public int getSize() {
		return size;
	}

	/*
	 * class sizeOfInstance(bit(1) nextByte) {
	 * bit(7) sizeOfInstance;
	 * if (nextByte == 1) {
	 * bit(8) nextByte;
	 * bit (7) sizeOfInstance;
	 * if (nextByte == 1) {
	 * bit(8) nextByte;
	 * bit (7) sizeOfInstance;
	 * if (nextByte == 1) {
	 * bit(8) nextByte;
	 * bit (7) sizeOfInstance;
	 * }
	 * }
	 * }
	 * }
	 * 
	 */
	
	protected void parseHeader(byte tag, ByteBuffer buffer) {
		this.tag = tag;
		int val = buffer.get() & 0xff;
		size = val & 0x7f;
		// The size field has one to four bytes. Each byte gives 7 bits, and a set high bit means
		// another byte follows. So the loop reads at most three more bytes. Example: 0x81 0x7F
		// gives (1 << 7) | 0x7F = 255.
		int i = 4;
		while (--i > 0 && (val >> 7) == 1) {
			val = buffer.get() & 0xff;
			size = (size << 7) | (val & 0x7f);
		}
	}
}
