/*
 * Levels of a validation result, from no finding through warning to error.
 */
package de.lanteno.mediatool.validation;

public enum Severity {
    NONE, WARNING, ERROR
}
