package de.lanteno.base;

/**
 * Something read from a file of a named format, such as "csv" or "xml".
 */
public interface FormatNamed {

    String getFormatName();
}
