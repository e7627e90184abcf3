/*
 * Issue weight: only ERROR issues make the controller's status check fail.
 */
package de.lanteno.mediatool.rename;

public enum Severity
{
    WARNING,
    ERROR
}
