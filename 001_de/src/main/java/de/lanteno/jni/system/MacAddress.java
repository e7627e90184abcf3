package de.lanteno.jni.system;

/**
 * Hardware address of a network interface (NIC.getPermanentMac), as the raw address bytes.
 */
public final class MacAddress {

	private final byte[] bytes;

	public MacAddress(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
