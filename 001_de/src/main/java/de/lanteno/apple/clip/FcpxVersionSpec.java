package de.lanteno.apple.clip;

import de.lanteno.base.Version;

/**
 * The FCPXML document versions this codec reads and writes.
 */
public enum FcpxVersionSpec {
    V_1_3(1, 3),
    V_1_4(1, 4),
    V_1_5(1, 5),
    V_1_6(1, 6),
    V_1_7(1, 7),
    V_1_8(1, 8);

    private final Version version;

    FcpxVersionSpec(int major, int minor) {
        this.version = new Version(major, minor, 0);
    }

    public Version getVersion() {
        return version;
    }

    /**
     * The spec with the same major and minor version, or null when the version is not supported.
     */
    public static FcpxVersionSpec forVersion(Version version) {
        for (FcpxVersionSpec spec : values()) {
            if (spec.version.getMajor() == version.getMajor() && spec.version.getMinor() == version.getMinor()) {
                return spec;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return version.getMajor() + "." + version.getMinor();
    }
}
