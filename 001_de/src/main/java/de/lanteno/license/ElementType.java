/*
 * Maps each license record type to the one-byte tag that comes before it in the encoded payload.
 */
package de.lanteno.license;

public enum ElementType {

	VERSION(0x00),
	UID(0x01),
	EMAIL(0x02),
	NAME(0x03),
	ISSUED(0x04),
	END_OF_UPDATES(0x05),
	EXPIRES(0x06),
	FLAGS(0x07),
	HARDWARE_ID(0x08),
	;
	
	public final byte code;
	
	private ElementType(int code) {
		this.code = (byte) code;
	}
	
	/**
	 * Scans every constant and throws IllegalArgumentException when no tag equals the given code.
	 */
	public static ElementType fromCode(int code) {
		ElementType selectedType = null;
		for (ElementType type: values()) {
			if (type.code == code) {
				selectedType = type;
			}
		}
		if (selectedType == null) {
			throw new IllegalArgumentException("Unknown type value: " + code);
		}
		return selectedType;
	}
	
}
