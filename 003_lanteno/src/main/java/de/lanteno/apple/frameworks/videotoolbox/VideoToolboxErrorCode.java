/*
 * Maps VideoToolbox status codes to enum constants and turns non-zero statuses into
 * VideoToolboxException. Codes that are not listed are reported by their number plus the text from
 * FourCc.toFourCc.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.util.FourCc;

public enum VideoToolboxErrorCode {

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

    /**
     * These codes lie outside the contiguous -12900 to -12919 run, which is one reason lookup
     * scans every constant rather than indexing by offset.
     */
    kVTVideoDecoderAuthorizationErr(-12210),
    kVTVideoEncoderAuthorizationErr(-12211),

    kVTColorCorrectionPixelTransferFailedErr(-12212);

    private int x;

    VideoToolboxErrorCode(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    /**
     * Linear scan over values(). For example, -12902 gives kVTParameterErr, while an unlisted code
     * such as -1 gives null.
     */
    public static VideoToolboxErrorCode fromCode(final int i) {
        for (VideoToolboxErrorCode cvpbe : VideoToolboxErrorCode.values()) {
            if (cvpbe.getX() == i) return cvpbe;
        }
        return null;
    }

    /**
     * A status of 0 returns normally. A listed code such as -12909 throws with the message
     * "VideoToolboxException: -12909". Any other non-zero code throws with the number and its
     * fourcc text.
     */
    public static void checkStatus(int status) {
        if (status == 0) {
            return;
        }
        VideoToolboxErrorCode CVPBE = VideoToolboxErrorCode.fromCode(status);
        if (CVPBE != null) {
            throw new VideoToolboxException(CVPBE);
        }
        throw new VideoToolboxException(Integer.toString(status) + " (fourcc=" + FourCc.toFourCc(status) + ")");
    }

}
