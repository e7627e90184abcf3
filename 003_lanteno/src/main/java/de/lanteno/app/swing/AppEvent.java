/*
 * Event whose source is the most recently constructed SwingApplication.
 */
package de.lanteno.app.swing;

import java.util.EventObject;

public class AppEvent extends EventObject
{
    public AppEvent()
    {
        super(SwingApplication.getInstance());
    }
}
