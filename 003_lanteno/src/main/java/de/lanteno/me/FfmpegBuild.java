package de.lanteno.me;

import de.lanteno.ffmpeg.license.LicenseChecker;

import java.util.List;

/**
 * Licence information of the bundled ffmpeg build, read once from the loaded libraries. A build is
 * free when it is LGPL only: no GPL or non-free configuration flags, no codec that needs them.
 */
public final class FfmpegBuild {

    private static FfmpegBuild instance;

    public final List<String> licenses;

    private final boolean free;

    FfmpegBuild(LicenseChecker checker) {
        this.licenses = List.copyOf(checker.getLicenses());
        this.free = checker.isCompatible(LicenseChecker.LicenseType.LGPL);
    }

    public static synchronized FfmpegBuild getInstance() {
        if (instance == null) {
            instance = new FfmpegBuild(LicenseChecker.defaultChecker());
        }
        return instance;
    }

    public boolean isFree() {
        return free;
    }
}
