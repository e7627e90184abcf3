/*
 * Enum of three load modes with no fields or behaviour of its own.
 */
package de.lanteno.solr;

public enum LoadMode {
    NATIVE,
    SIMPLE,
    SINGLE
}
