/*
 * Picture coding types a frame can report, with UNKNOWN for any other type.
 */
package de.lanteno.media.av.info;

public enum PictureType {
    I, B, P, S_VOP, SI, SP, UNKNOWN
}
