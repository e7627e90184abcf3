package de.lanteno.apple.frameworks.coremedia;

import de.lanteno.media.av.FourCC;

/**
 * CoreMedia's video codec types; value is the codec's four-character code.
 */
public enum CMVideoCodecType {
    kCMVideoCodecType_H264("avc1"),
    kCMVideoCodecType_AppleProRes422("apcn"),
    kCMVideoCodecType_AppleProRes422HQ("apch"),
    kCMVideoCodecType_AppleProRes422LT("apcs"),
    kCMVideoCodecType_AppleProRes422Proxy("apco"),
    kCMVideoCodecType_AppleProRes4444("ap4h"),
    kCMVideoCodecType_MPEG4Video("mp4v"),
    kCMVideoCodecType_JPEG("jpeg"),
    kCMVideoCodecType_MPEG2Video("mp2v");

    public final int value;

    private CMVideoCodecType(String fourCC) {
        this.value = FourCC.codeOf(fourCC);
    }
}
