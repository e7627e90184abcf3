/*
 * Lists frame coding types, with UNKNOWN as the catch-all.
 */
package de.lanteno.media.av.streams;

public enum FrameType {
    I,
    B,
    P,
    S_VOP,
    SI,
    SP,
    UNKNOWN,
}
