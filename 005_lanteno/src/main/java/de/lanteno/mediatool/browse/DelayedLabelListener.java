/*
 * Each time the no-items pane becomes shown, starts a new Swing timer whose ticks, the first after
 * 500 ms, let LabelRevealListener reveal the detail panel's no-items label.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

class DelayedLabelListener extends ComponentAdapter
{
    final DetailPanel detailPanel;

    DelayedLabelListener(DetailPanel detailPanel)
    {
        this.detailPanel = detailPanel;
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        Timer t = new Timer(500, new LabelRevealListener(this));
        
        t.start();
    }
}
