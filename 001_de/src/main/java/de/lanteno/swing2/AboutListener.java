/*
 * Callback that SwingApplication.showAbout calls with a new AboutEvent.
 */
package de.lanteno.swing2;

public interface AboutListener
{
  void onAbout( AboutEvent event );
}
