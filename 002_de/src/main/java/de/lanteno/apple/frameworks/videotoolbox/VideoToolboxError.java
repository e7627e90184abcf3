/*
 * Maps VideoToolbox integer status codes to named constants and turns any nonzero status into a
 * VideoToolboxException. throwIfError is the entry point: it returns on zero, looks the code up
 * through fromCode, and throws whether or not the code is known. Only the message text differs
 * between the known and unknown cases.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.util2.FourCharCodes;

public enum VideoToolboxError {
    kVTPropertyNotSupportedErr(-12900),
    kVTPropertyReadOnlyErr(-12901),
    kVTParameterErr(-12902),
    kVTInvalidSessionErr(-12903),
    kVTAllocationFailedErr(-12904),
    kVTPixelTransferNotSupportedErr(-12905),
    kVTCouldNotFindVideoDecoderErr(-12906),
    kVTCouldNotCreateInstanceErr(-12907),
    kVTCouldNotFindVideoEncoderErr(-12908),
    kVTVideoDecoderBadDataErr(-12909),
    kVTVideoDecoderUnsupportedDataFormatErr(-12910),
    kVTVideoDecoderMalfunctionErr(-12911),
    kVTVideoEncoderMalfunctionErr(-12912),
    kVTVideoDecoderNotAvailableNowErr(-12913),
    kVTImageRotationNotSupportedErr(-12914),
    kVTVideoEncoderNotAvailableNowErr(-12915),
    kVTFormatDescriptionChangeNotSupportedErr(-12916),
    kVTInsufficientSourceColorDataErr(-12917),
    kVTCouldNotCreateColorCorrectionDataErr(-12918),
    kVTColorSyncTransformConvertFailedErr(-12919),
    kVTVideoDecoderAuthorizationErr(-12210),
    kVTVideoEncoderAuthorizationErr(-12211),
    kVTColorCorrectionPixelTransferFailedErr(-12212);

    private int x;

    VideoToolboxError(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    /**
     * Linear scan over values(), first match wins; returns null rather than throwing when no
     * constant carries the code, so callers must check for null.
     */
    public static VideoToolboxError fromCode(int code) {
        for (VideoToolboxError i : VideoToolboxError.values()) {
            if (i.getX() == code) {
                return i;
            }
        }
        return null;
    }

    /**
     * Only zero counts as success; any other value, positive or negative, throws.
     */
    public static void throwIfError(int code) {
        if (code == 0) {
            // no error
            return;
        }
        VideoToolboxError err = fromCode(code);
        if (err != null) {
            throw new VideoToolboxException(String.valueOf(err.getX()));
        }
        else {
            // Unknown codes still throw, with the raw number followed by the
            // FourCharCodes.intToFourChar form of the same int.
            throw new VideoToolboxException(code + " (fourcc=" + FourCharCodes.intToFourChar(code) + ")");
        }
    }
}
