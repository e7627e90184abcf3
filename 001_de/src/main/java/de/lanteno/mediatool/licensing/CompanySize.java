/*
 * Company-size brackets, annotated as a REST resource, ordered from LT_1 up to MAX.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public enum CompanySize {

    LT_1, LT_10, LT_25, LT_50, LT_100, LT_200, MAX
}
