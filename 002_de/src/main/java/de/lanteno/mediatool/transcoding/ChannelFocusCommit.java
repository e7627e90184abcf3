/*
 * Refreshes the owning VideoFilterPanel's overlay each time the component it is attached to loses
 * keyboard focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ChannelFocusCommit extends FocusAdapter {

    final VideoFilterPanel owner;

    ChannelFocusCommit(VideoFilterPanel owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.updateOverlay();
    }
}
