package de.lanteno.apple.frameworks.coreaudio;

import de.lanteno.media.av.FourCC;

/**
 * CoreAudio's audio format IDs (kAudioFormat...), the four-character codes of an
 * AudioStreamBasicDescription's mFormatID.
 */
public final class AudioFormatId {

    public static final int LINEAR_PCM = FourCC.codeOf("lpcm");
    public static final int MPEG4_AAC = FourCC.codeOf("aac ");
    public static final int AC3 = FourCC.codeOf("ac-3");

    private AudioFormatId() {
    }
}
