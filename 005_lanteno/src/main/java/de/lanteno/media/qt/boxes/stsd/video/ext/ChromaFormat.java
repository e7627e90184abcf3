/*
 * Integer chroma format codes, using the values AVCC stores in chromaFormatIdc.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

public interface ChromaFormat {

    int MONOCHROME = 0;

    int YUV420 = 1;

    int YUV422 = 2;

    int YUV444 = 3;
}
