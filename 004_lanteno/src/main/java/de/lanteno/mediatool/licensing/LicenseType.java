/*
 * License kinds a REST reply can name: perpetual, time-limited or trial.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public enum LicenseType {
	
	PERPETUAL,
	TIME_LIMITED,
	TRIAL

}
