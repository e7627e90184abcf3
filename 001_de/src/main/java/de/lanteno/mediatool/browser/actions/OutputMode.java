/*
 * Two output choices, CONVERT and CONCAT, with no behaviour attached.
 */
package de.lanteno.mediatool.browser.actions;

public enum OutputMode
{
    CONVERT,
    CONCAT;

}
