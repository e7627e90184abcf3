package de.lanteno.ui;

/**
 * When ComponentProvider creates a view that is an AWT Component, a controller implementing this
 * gets it attached to that view.
 */
public interface ComponentLifecycle extends de.lanteno.mediatool2.Lifecycle
{
	void start();
	
	void stop();
	
	void refresh();

	/** Shown again after being hidden: refreshes. */
	@Override
	default void restart() {
		refresh();
	}
}
