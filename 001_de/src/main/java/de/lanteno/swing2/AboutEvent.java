/*
 * Event passed to AboutListener.onAbout, sourced from the current SwingApplication.
 */
package de.lanteno.swing2;

public class AboutEvent extends AppEvent
{
}
