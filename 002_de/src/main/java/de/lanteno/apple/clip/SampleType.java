/*
 * Audio sample formats with their bit depth, which the xmeml writer emits as the depth element.
 */
package de.lanteno.apple.clip;

public enum SampleType
{
	UNSIGNED_8_BIT(8),
	SIGNED_16_BIT(16);

	private final int bitDepth;

	SampleType ( int bitDepth )
	{
		this.bitDepth = bitDepth;
	}

	public int getBitDepth()
	{
		return bitDepth;
	}
}
