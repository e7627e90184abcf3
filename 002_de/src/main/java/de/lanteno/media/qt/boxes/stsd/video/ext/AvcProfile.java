/*
 * Numeric profile_idc codes that AVCC compares against to choose the high-profile SPS fields.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

public interface AvcProfile {

    int BASELINE = 66;
    int MAIN = 77;
    int EXTENDED = 88;
    int HIGH = 100;
    int HIGH10 = 110;
    int HIGH422 = 122;
    int HIGH444 = 244;

}
