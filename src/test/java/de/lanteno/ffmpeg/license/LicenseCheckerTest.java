package de.lanteno.ffmpeg.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;

import org.junit.jupiter.api.Test;

/**
 * The media engine's start check reads the linked FFmpeg's licence, configuration and codecs.
 * Debian's FFmpeg is configured with --enable-gpl and --enable-libx264, so it is a GPL build and the
 * engine needs --enable-gpl to start.
 */
class LicenseCheckerTest {

    @Test
    void theLinkedDebianBuildIsGplNotLgpl() {
        Library.load(FFmpegLibrary.class);
        LicenseChecker checker = LicenseChecker.defaultChecker();
        assertTrue(checker.isCompatible(LicenseChecker.LicenseType.GPL), checker.getLicenses().toString());
        assertFalse(checker.isCompatible(LicenseChecker.LicenseType.LGPL));
    }
}
