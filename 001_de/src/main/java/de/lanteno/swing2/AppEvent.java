/*
 * Base application event whose source is the SwingApplication current at construction.
 */
package de.lanteno.swing2;

import java.util.EventObject;

public class AppEvent extends EventObject
{
  public AppEvent()
  {
    super( SwingApplication.getCurrent() );
  }
}
