/*
 * Calls updateUnsharp on the owning VideoFilterPanel each time the component it is attached to
 * loses keyboard focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class SourceFocusCommit extends FocusAdapter {

    final VideoFilterPanel owner;

    SourceFocusCommit(VideoFilterPanel owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.updateUnsharp();
    }
}
