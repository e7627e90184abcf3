/*
 * Holds the case-insensitive serial-number pattern that RegistrationFormState checks before
 * activation.
 */
package de.lanteno.mediatool.licensing;

import java.util.regex.Pattern;

public class SerialNumberFormat {
    public static final Pattern serialPattern = Pattern.compile("^\\w{2,8}-\\w{4}-\\w{4}-\\w{4}-\\w{4}-\\w{4}$", Pattern.CASE_INSENSITIVE);
}
