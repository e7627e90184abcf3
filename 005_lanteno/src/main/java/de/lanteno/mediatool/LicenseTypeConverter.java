/*
 * Converts the license type option text into a LicenseType for JCommander; convert delegates to
 * parse, which calls LicenseType.fromString.
 */
package de.lanteno.mediatool;

import com.beust.jcommander.IStringConverter;

import de.lanteno.ffmpeg.licensing.LicenseType;

class LicenseTypeConverter implements IStringConverter<LicenseType> {

    private LicenseTypeConverter() {
    }

    public LicenseType parse(String value) {
        return LicenseType.fromString(value);
    }

    @Override
    public LicenseType convert(String value) {
        return this.parse(value);
    }
}
