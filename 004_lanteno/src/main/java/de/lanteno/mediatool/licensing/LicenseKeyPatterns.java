/*
 * Case-insensitive serial format: two to eight word characters, then five hyphen-separated groups
 * of four.
 */
package de.lanteno.mediatool.licensing;

import java.util.regex.Pattern;

public class LicenseKeyPatterns
{
    public static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile("^\\w{2,8}-\\w{4}-\\w{4}-\\w{4}-\\w{4}-\\w{4}$", Pattern.CASE_INSENSITIVE);
}
