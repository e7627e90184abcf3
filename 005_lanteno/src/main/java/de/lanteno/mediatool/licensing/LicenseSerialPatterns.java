/*
 * Holds the regular expression that serial numbers typed into the license forms must match.
 */
package de.lanteno.mediatool.licensing;

import java.util.regex.Pattern;

public class LicenseSerialPatterns {

    public static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile("^\\w{2,8}-\\w{4}-\\w{4}-\\w{4}-\\w{4}-\\w{4}$", Pattern.CASE_INSENSITIVE);

}
