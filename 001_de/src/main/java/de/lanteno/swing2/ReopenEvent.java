/*
 * Application event signalling a reopen, received by ReopenListener.appReopened.
 */
package de.lanteno.swing2;

public class ReopenEvent extends AppEvent
{
}
