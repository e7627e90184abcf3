/*
 * Decides whether the local FFmpeg build fits a requested license type, using the license strings,
 * configuration flags and codec names gathered by FFmpegCapabilities. LGPL requires that the GPL
 * and nonfree flags, the codecs in requiredCodecs and any non-LGPL license text are all absent.
 * GPL and NONFREE each require their enabling flags plus every required codec. Two nested enums
 * parse license types and check modes from text without regard to case, falling back to UNKNOWN
 * and STRICT.
 */
package de.lanteno.ffmpeg.license;

import com.google.common.base.Enums;

import de.lanteno.ffmpeg.FfmpegCodec;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class LicenseChecker {

    /**
     * This is a substring test, so a license such as "LGPL version 2.1" passes while "GPL version
     * 3" fails.
     */
    private static final Predicate<String> lgplPredicate = license -> license.contains("LGPL");

    private static final List<String> lgplForbiddenFlags =
        List.of("--enable-gpl", "--enable-nonfree", "--enable-libx264");

    private static final List<String> nonfreeFlags = List.of("--enable-nonfree", "--enable-libx264");

    private static final List<String> gplFlags = List.of("--enable-gpl", "--enable-libx264");

    /**
     * Codecs, matched by getName, that LGPL forbids and that GPL and NONFREE demand.
     */
    private static final List<FfmpegCodec> requiredCodecs = List.of(FfmpegCodec.LIBX264);

    private final FFmpegCapabilities capabilities;

    /**
     * Package-private, so code outside this package gets instances from defaultChecker, which
     * probes the native libraries.
     */
    LicenseChecker(FFmpegCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public static LicenseChecker defaultChecker() {
        return new LicenseChecker(new FFmpegCapabilities());
    }

    public boolean isCompatible(LicenseType type) {
        switch (type) {
            case LGPL:
                return
                // no gpl/non free configuration flags and none of the codecs
                // that require them
                capabilities.getConfigurations().stream().noneMatch(lgplForbiddenFlags::contains)
                    && capabilities.getCodecs().stream()
                    .noneMatch(c -> requiredCodecs.stream().anyMatch(rc -> rc.getName().equals(c)))
                    // checks all licenses on the components
                    && capabilities.getLicenses().stream().allMatch(lgplPredicate);
            case GPL:
                // is built against GPL libraries
                return capabilities.getConfigurations().containsAll(gplFlags)
                    && requiredCodecs.stream().allMatch(
                        rc -> capabilities.getCodecs().stream().anyMatch(c -> c.equals(rc.getName())));
            case NONFREE:
                // is built against nonfree libraries
                return capabilities.getConfigurations().containsAll(nonfreeFlags)
                    && requiredCodecs.stream().allMatch(
                        rc -> capabilities.getCodecs().stream().anyMatch(c -> c.equals(rc.getName())));
            // UNKNOWN is reported as incompatible, and a null type throws NullPointerException
            // from the switch.
            default:
                return false;
        }
    }

    public Set<String> getLicenses() {
        return capabilities.getLicenses();
    }

    public enum LicenseType {
        GPL("gpl"),
        LGPL("lgpl"),
        NONFREE("nonfree"),
        UNKNOWN("unknown");

        private final String value;

        LicenseType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static LicenseType parse(@Nonnull String value) {
            // Matches constant names after upper-casing, so "gpl" gives GPL and "mit" gives
            // UNKNOWN. A null value throws NullPointerException.
            return Enums.getIfPresent(LicenseType.class, value.toUpperCase()).or(LicenseType.UNKNOWN);
        }
    }

    public enum LicenseCheckMode {
        STRICT("strict"),
        WARN("warn");

        private final String value;

        LicenseCheckMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static LicenseCheckMode parse(@Nonnull String value) {
            // Unrecognised text falls back to STRICT, so "lenient" gives STRICT.
            return Enums.getIfPresent(LicenseCheckMode.class, value.toUpperCase()).or(LicenseCheckMode.STRICT);
        }
    }
}
