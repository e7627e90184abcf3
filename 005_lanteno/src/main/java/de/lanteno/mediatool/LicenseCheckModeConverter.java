/*
 * Converts the license check option text into a ComplianceLevel for JCommander; convert delegates
 * to parse, which calls ComplianceLevel.fromString.
 */
package de.lanteno.mediatool;

import com.beust.jcommander.IStringConverter;

import de.lanteno.ffmpeg.license.ComplianceLevel;

class LicenseCheckModeConverter implements IStringConverter<ComplianceLevel> {

    private LicenseCheckModeConverter() {
    }

    public ComplianceLevel parse(String value) {
        return ComplianceLevel.fromString(value);
    }

    @Override
    public ComplianceLevel convert(String value) {
        return this.parse(value);
    }
}
