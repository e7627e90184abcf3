/*
 * Revalidates the navigator's panel each time the listened-to component is resized, so the panel's
 * layout is recomputed for the new size.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class NavigatorResizeListener extends ComponentAdapter
{
    final Navigator navigator;
    NavigatorResizeListener(final Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
        navigator.panel.validate();
    }
}
