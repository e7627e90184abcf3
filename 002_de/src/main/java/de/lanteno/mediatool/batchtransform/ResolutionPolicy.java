/*
 * Whether batch output keeps each source's resolution or uses the custom size.
 */
package de.lanteno.mediatool.batchtransform;

enum ResolutionPolicy {
    LIKE_SOURCE,
    CUSTOM
}
