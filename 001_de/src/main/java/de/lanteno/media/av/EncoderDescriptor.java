/*
 * Immutable value describing one encoder entry reported by VideoToolbox. encoderType is the only
 * field visible outside the class; supports() matches codecs on it.
 */
package de.lanteno.media.av;

final class EncoderDescriptor {

	private final String codecName;
	private final String displayName;
	private final String encoderName;
	private final String encoderId;
	final FourCC encoderType;
		
	EncoderDescriptor(String codecName, String displayName, String encoderName, String encoderID, FourCC encoderType) {
		super();
		this.codecName = codecName;
		this.displayName = displayName;
		this.encoderName = encoderName;
		this.encoderId = encoderID;
		this.encoderType = encoderType;
	}

	@Override
	public String toString() {

		// The other four strings appear only here, for logging and debugging.
		return "VTCodecDescriptor{" +
				"codecName='" + codecName + '\'' +
				", displayName='" + displayName + '\'' +
				", encoderName='" + encoderName + '\'' +
				", encoderID='" + encoderId + '\'' +
				", encoderType=" + encoderType +
				'}';
	}
}
