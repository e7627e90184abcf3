package de.lanteno.ui;

/**
 * When ComponentProvider creates a view that is an AWT Component, a controller implementing this
 * gets it attached to that view.
 */
public interface ComponentLifecycle
{
	void start();
	
	void stop();
	
	void refresh();
}
