/*
 * State that can be queried, activated and reset, with a listener for its changes.
 */
package de.lanteno.media.player.render;

import de.lanteno.media.player.ChangeListener2;

public interface Toggleable {
    boolean isActive();

    void activate();

    void reset();

    void setChangeListener(ChangeListener2<Boolean> onChangeListener);
}
