package de.lanteno.media.av.h264.nal;

public interface SliceTypes {
    int SLICE_P = 0;
    int SLICE_B = 1;
    int SLICE_I = 2;
    int SLICE_SP = 3;
}
