package de.lanteno.apple.frameworks.coreaudio;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CoreAudio's AudioBufferList: the buffers an audio converter reads from or writes to. It has room
 * for as many buffers as a stream has channels when they are planar (at most eight here).
 */
public class AudioBufferList extends Structure {

    public int mNumberBuffers;
    public AudioBuffer[] mBuffers = new AudioBuffer[8];

    public AudioBufferList() {
    }

    /** The list the converter hands to an input callback. */
    public AudioBufferList(Pointer peer) {
        super(peer);
        mBuffers = new AudioBuffer[Math.max(1, peer.getInt(0))];
        read();
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mNumberBuffers", "mBuffers");
    }
}
