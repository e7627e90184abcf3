/*
 * Values of the SPS chroma_format_idc that AVCC tests and stores.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

public interface ChromaFormat {

    int MONOCHROME = 0;
    int YUV420 = 1;
    int YUV422 = 2;
    int YUV444 = 3;

}
