/*
 * Checked exception with no message or cause.
 */
package de.lanteno.mediatool;

public class MediaToolException extends Exception
{
}
