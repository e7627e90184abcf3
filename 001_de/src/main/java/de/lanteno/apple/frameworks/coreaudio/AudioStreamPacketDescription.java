package de.lanteno.apple.frameworks.coreaudio;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CoreAudio's AudioStreamPacketDescription: where a packet of variable size starts in a buffer and
 * how large it is.
 */
public class AudioStreamPacketDescription extends Structure {

    public long mStartOffset;
    public int mVariableFramesInPacket;
    public int mDataByteSize;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mStartOffset", "mVariableFramesInPacket", "mDataByteSize");
    }
}
