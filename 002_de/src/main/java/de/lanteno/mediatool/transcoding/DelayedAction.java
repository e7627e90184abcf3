/*
 * Timed action that refreshes the owning VideoFilterPanel's overlay when it fires after the given
 * delay in milliseconds.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.swing.widgets.TimedAction;

class DelayedAction extends TimedAction {

    final VideoFilterPanel owner;

    DelayedAction(VideoFilterPanel owner, int delayMs) {
        super(delayMs);
        this.owner = owner;
    }

    @Override
    protected void fire() {
        owner.updateOverlay();
    }
}
