/*
 * Seven company-size constants in a fixed declaration order, ending with MAX.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.annotations.Keep;

@Keep
public enum CompanySize {
	LT_1,
	LT_10,
	LT_25,
	LT_50,
	LT_100,
	LT_200,
	MAX 
}
