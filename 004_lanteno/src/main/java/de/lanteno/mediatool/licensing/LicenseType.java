package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.rest.JsonType;

/**
 * Kinds of license the service can report.
 */
@JsonType
public enum LicenseType {
	
	PERPETUAL,
	TIME_LIMITED,
	TRIAL

}
