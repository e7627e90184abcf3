/*
 * Marker listener type that SwingApplication hands to its platform peer.
 */
package de.lanteno.swing2;

import java.util.EventListener;

public interface ApplicationListener extends EventListener
{
}
