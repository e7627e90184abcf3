/*
 * Gives access to the universal label that identifies a parsed element.
 */
package de.lanteno.media.av.mxf;

public interface HasUid {
    UniversalLabel getUid();
}
