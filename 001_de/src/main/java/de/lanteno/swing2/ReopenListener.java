/*
 * Application listener receiving a ReopenEvent through appReopened.
 */
package de.lanteno.swing2;

public interface ReopenListener extends ApplicationListener
{
  void appReopened( ReopenEvent event );
}
