/*
 * Decides whether an ffmpeg build, described by an FFmpegCapabilities snapshot, fits a license
 * type. It checks the build's configure options, codec names and license strings against the fixed
 * lists below.
 */
package de.lanteno.ffmpeg.license;

import de.lanteno.ffmpeg.FfmpegCodec;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Validates ffmpeg build configurations against specific compliance requirements.
 */
public class BuildValidator {

    private static final Predicate<String> isLgplLicense = s -> s.contains("LGPL");
    private static final List<String> gplFlags = List.of("--enable-gpl", "--enable-nonfree", "--enable-libx264");
    private static final List<String> nonfreeFlags = List.of("--enable-nonfree", "--enable-libx264");
    private static final List<String> gplNoX264Flags = List.of("--enable-gpl", "--enable-libx264");
    private static final List<FfmpegCodec> enabledCodecs = List.of(FfmpegCodec.LIBX264);

    private final FFmpegCapabilities config;

    BuildValidator(FFmpegCapabilities config) {
        this.config = config;
    }

    public static BuildValidator create() {
        return new BuildValidator(new FFmpegCapabilities());
    }

    /**
     * LGPL requires that no option from gplFlags is present, that no codec carries
     * FfmpegCodec.LIBX264's name, and that every license string contains "LGPL"; an empty license
     * set passes. NONFREE requires both --enable-nonfree and --enable-libx264 plus that codec. GPL
     * requires --enable-gpl and --enable-libx264 plus that codec. UNKNOWN is never compliant. For
     * example, options [--enable-gpl, --enable-nonfree, --enable-libx264] with the libx264 codec
     * pass GPL and NONFREE but fail LGPL.
     */
    public boolean isCompliant(LicenseType licenseType) {
        return switch (licenseType) {
            case LGPL -> config.getConfigurations().stream().noneMatch(gplFlags::contains) && config.getCodecs().stream()
                    .noneMatch(s -> enabledCodecs.stream().anyMatch(codec -> codec.getName().equals(s)))
                    && config.getLicenses().stream().allMatch(isLgplLicense);
            case NONFREE -> config.getConfigurations().containsAll(nonfreeFlags) && enabledCodecs.stream()
                    .allMatch(codec -> config.getCodecs().stream().anyMatch(s -> s.equals(codec.getName())));
            case GPL -> config.getConfigurations().containsAll(gplNoX264Flags) && enabledCodecs.stream()
                    .allMatch(codec -> config.getCodecs().stream().anyMatch(s -> s.equals(codec.getName())));
            default -> false;
        };
    }

    public Set<String> getConfigureFlags() {
        return config.getLicenses();
    }

}
