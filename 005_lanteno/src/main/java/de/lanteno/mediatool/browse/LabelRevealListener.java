/*
 * On each tick of the timer that DelayedLabelListener starts, makes the owning DetailPanel's
 * no-items label visible again after showNoItemsPane hid it.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LabelRevealListener implements ActionListener
{
    final DelayedLabelListener owner;

    LabelRevealListener(DelayedLabelListener delayedLabelListener)
    {
        owner = delayedLabelListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        owner.detailPanel.noItemsLabel.setVisible(true);
    }
}
