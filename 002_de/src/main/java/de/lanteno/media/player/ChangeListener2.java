/*
 * Callback that receives a value's previous and new state together.
 */
package de.lanteno.media.player;

public interface ChangeListener2<V> {
	void changed(V oldValue, V newValue);
}
