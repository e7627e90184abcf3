/*
 * Coding types of a frame; UNKNOWN covers any type not listed here.
 */
package de.lanteno.media.av.stream;

public enum FrameType {
    I,
    B,
    P,
    S_VOP,
    SI,
    SP,
    UNKNOWN

}
