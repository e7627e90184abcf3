/*
 * Two levels, warning or error, that a ValidationIssue carries with its kind.
 */
package de.lanteno.mediatool.naming;

public enum IssueSeverity {
    WARNING,
    ERROR
}
