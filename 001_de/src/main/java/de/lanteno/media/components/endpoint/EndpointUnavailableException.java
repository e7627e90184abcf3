/*
 * Checked exception that carries no message or cause.
 */
package de.lanteno.media.components.endpoint;

public class EndpointUnavailableException extends Exception
{
}
