package de.lanteno.ffmpeg.sidedata;

import java.nio.ByteBuffer;

/**
 * Interface for side data of FFmpeg frames.
 */
public interface DataProvider
{

    /**
     * @return data without JNI/native stuff.
     */
    public ByteBuffer getData();
}
