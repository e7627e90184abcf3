package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

/**
 * Licence server answer to the serial number look-up of a licence id; null when none is known.
 */
@RestResource
public class SerialNumberLookupResponse {
	private String serialNumber;

	public String getSerialNumber() {
		return serialNumber;
	}
}
