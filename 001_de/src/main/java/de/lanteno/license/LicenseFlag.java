package de.lanteno.license;

/**
 * Bit index i maps to byte i / 8, bit i % 8 of the flag bytes.
 */
public interface LicenseFlag {

	/**
	 * @return  Returns the index of this license flag bit.
	 */
	public int getBitIndex();
	
}
