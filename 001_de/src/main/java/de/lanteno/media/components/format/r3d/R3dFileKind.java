/*
 * Names the two file kinds whose filename patterns R3dMediaType keys by them.
 */
package de.lanteno.media.components.format.r3d;

public enum R3dFileKind {
    RDM,
    RDC
}
