/*
 * Levels a ValidationMessage can carry. NONE is the default and is part of what makes a message
 * valid.
 */
package de.lanteno.mediatool.validation;

public enum Severity {
    NONE, WARNING, ERROR;
}
