package de.lanteno.apple.frameworks.audiotoolbox;

import de.lanteno.apple.frameworks.util2.FourCharCodes;

/**
 * The status codes of AudioToolbox's audio converter (kAudioConverterErr_...), four-character codes
 * except for the unspecified error.
 */
public enum AudioConverterError {
    kAudioConverterErr_FormatNotSupported("fmt?"),
    kAudioConverterErr_OperationNotSupported(0x6F703F3F),
    kAudioConverterErr_PropertyNotSupported("prop"),
    kAudioConverterErr_InvalidInputSize("insz"),
    kAudioConverterErr_InvalidOutputSize("otsz"),
    kAudioConverterErr_UnspecifiedError("what"),
    kAudioConverterErr_BadPropertySizeError("!siz"),
    kAudioConverterErr_RequiresPacketDescriptionsError("!pkd"),
    kAudioConverterErr_InputSampleRateOutOfRange("!isr"),
    kAudioConverterErr_OutputSampleRateOutOfRange("!osr");

    private final int code;

    AudioConverterError(String fourChar) {
        this(FourCharCodes.fourCharToInt(fourChar));
    }

    AudioConverterError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The error of a status, or null for a status that is not a converter error. */
    public static AudioConverterError fromStatus(int status) {
        for (AudioConverterError error : values()) {
            if (error.code == status) {
                return error;
            }
        }
        return null;
    }
}
