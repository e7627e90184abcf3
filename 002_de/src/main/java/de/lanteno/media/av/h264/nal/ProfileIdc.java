/*
 * Named profile_idc values that SequenceParameterSet compares against its first payload byte to
 * decide which fields follow.
 */
package de.lanteno.media.av.h264.nal;

public interface ProfileIdc {
    int CAVLC444 = 44;
    int SCALABLE_BASELINE = 83;
    int SCALABLE_HIGH = 86;
    int MULTIVIEW_HIGH = 118;
    int STEREO_HIGH = 128;
    int MULTIVIEW_DEPTH_HIGH = 138;
    int HIGH_183 = 183;

    int BASELINE = 66;
    int MAIN = 77;
    int EXTENDED = 88;
    int HIGH = 100;
    int HIGH_10 = 110;
    int HIGH_422 = 122;
    int HIGH_444_PREDICTIVE = 244;

}
