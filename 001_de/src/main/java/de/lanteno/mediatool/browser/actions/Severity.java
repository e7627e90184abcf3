/*
 * Two levels, which ValidationLog checks separately in hasErrors and hasWarnings.
 */
package de.lanteno.mediatool.browser.actions;

public enum Severity
{
    ERROR,
    WARNING
}
