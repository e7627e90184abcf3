package de.lanteno.apple.frameworks.coreaudio;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CoreAudio's AudioStreamBasicDescription: the sample rate, format and frame layout of an audio
 * stream, as AudioToolbox's converters take and report it.
 */
public class AudioStreamBasicDescription extends Structure {

    public double mSampleRate;
    public int mFormatID;
    public int mFormatFlags;
    public int mBytesPerPacket;
    public int mFramesPerPacket;
    public int mBytesPerFrame;
    public int mChannelsPerFrame;
    public int mBitsPerChannel;
    public int mReserved;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mSampleRate", "mFormatID", "mFormatFlags", "mBytesPerPacket", "mFramesPerPacket",
                "mBytesPerFrame", "mChannelsPerFrame", "mBitsPerChannel", "mReserved");
    }
}
