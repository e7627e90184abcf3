package de.lanteno.apple.frameworks.coreaudio;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CoreAudio's AudioBuffer: one buffer of an AudioBufferList, its channel count, byte size and
 * data.
 */
public class AudioBuffer extends Structure {

    public int mNumberChannels;
    public int mDataByteSize;
    public Pointer mData;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mNumberChannels", "mDataByteSize", "mData");
    }
}
