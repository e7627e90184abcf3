package de.lanteno.base;

/**
 * Generic listener for a {@link ChangeNotifier}.
 *
 * @param <V> The value type.
 */
public interface ChangeListener<V> {

	/**
	 * Fired by a {@link ChangeNotifier}.
	 *
	 * @param oldValue The old value.
	 * @param newValue The new value.
	 */
	public void onChange(V oldValue, V newValue);
}
