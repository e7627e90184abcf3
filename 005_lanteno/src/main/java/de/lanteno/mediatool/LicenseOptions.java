/*
 * Holds three JCommander options for license handling: the allowed ffmpeg license type, by default
 * LGPL; whether a wrong license blocks startup or only logs a warning, by default strict; and a
 * flag to print license info and exit. Custom converters turn the option strings into enums.
 */
package de.lanteno.mediatool;

import com.beust.jcommander.Parameter;

import de.lanteno.ffmpeg.license.ComplianceLevel;
import de.lanteno.ffmpeg.licensing.LicenseType;

class LicenseOptions {
    @Parameter(names = "--enable-license", description = "Allows and requires the Ffmpeg build with the given license type (one of: gpl, nonfree, lgpl)", converter = LicenseTypeConverter.class)
    LicenseType enableLicense = LicenseType.LGPL;
    @Parameter(names = "--license-check-mode", description = "Prevents startup without the correct license and Ffmpeg version (by default) or doesn't prevent startup, but only logs a warning.  (one of: strict, warn)", converter = LicenseCheckModeConverter.class)
    ComplianceLevel licenseCheckMode = ComplianceLevel.STRICT;
    @Parameter(names = "--license-check-only", description = "When set to true the application prints license information to stdout and terminates")
    boolean licenseCheckOnly = false;
}
