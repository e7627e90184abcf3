/*
 * Reads a native clip's audio format, bit depth, channel count, sample rate and total sample
 * count, and copies samples into a native buffer supplied by the caller. Each query uses a freshly
 * allocated native int or long slot that native code fills, checks the status through
 * RawException.check, and frees the slot in finally.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRawClipAudio extends IUnknown {

    /**
     * Carries both counts back from one getSamples call, since native code reports them through
     * two separate out-parameters.
     */
    public static class SamplesResult {
        public final int samplesRead;
        public final int bytesRead;

        private SamplesResult(int samplesRead, int bytesRead) {
            this.samplesRead = samplesRead;
            this.bytesRead = bytesRead;
        }
    }

    IBlackmagicRawClipAudio(long peer) {
        super(peer);
    }

    public AudioFormat getFormat() {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetAudioFormat(this.handle, p.getPeer()));
            return AudioFormat.fromValue(p.getInt());
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetAudioFormat(long peer, long outFormat);

    public int getBitDepth() {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetAudioBitDepth(this.handle, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetAudioBitDepth(long peer, long outBitDepth);

    public int getChannelCount() {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetAudioChannelCount(this.handle, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetAudioChannelCount(long peer, long outChannelCount);

    public int getSampleRate() {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetAudioSampleRate(this.handle, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetAudioSampleRate(long peer, long outSampleRate);

    public long getSampleCount() {
        // A long slot is used here, and the count is returned as a 64-bit value.
        LongPointer p = LongPointer.allocate();
        try {
            RawException.check(GetAudioSampleCount(this.handle, p.getPeer()));
            return p.readValue();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetAudioSampleCount(long peer, long outSampleCount);

    /**
     * The caller owns buffer and its size; only the two count slots are allocated and freed here.
     * Both counts are read only after check passes, so a failing status never yields a
     * SamplesResult.
     */
    public SamplesResult getSamples(long startFrameIndex, Pointer<?> buffer, int samplesRequested, int bufferSize) {
        IntPointer samplesRead = IntPointer.allocate();
        IntPointer bytesRead = IntPointer.allocate();
        try {
            RawException.check(GetAudioSamples(this.handle, startFrameIndex, buffer.getPeer(), samplesRequested, bufferSize, samplesRead.getPeer(), bytesRead.getPeer()));
            return new SamplesResult(samplesRead.getInt(), bytesRead.getInt());
        } finally {
            STDLib.release(samplesRead);
            STDLib.release(bytesRead);
        }
    }

    private native int GetAudioSamples(long peer, long startFrameIndex, long buffer, int samplesRequested, int bufferSize, long samplesRead, long bytesRead);
}
