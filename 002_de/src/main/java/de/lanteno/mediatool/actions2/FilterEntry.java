/*
 * Pairs a filter class with the player controller and maps enable and disable requests onto the
 * video renderer. The branch is chosen by the interface the class implements: Pausable classes
 * toggle the zebra display, and Renderer classes set a fixed aspect-ratio output or restart the
 * renderer. For any other class, isEnabled reports false and setEnabled does nothing.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.Renderer;

public class FilterEntry {

	final PlayerController host;
	
	private Class<?> filterClass;

	public FilterEntry(final PlayerController host, final Class<?> filterClass) {
		super();
		this.host = host;
		this.filterClass = filterClass;
	}

	@SuppressWarnings("unchecked")
	public boolean isEnabled() {
		// Pausable is tested first, so a class implementing both interfaces always takes the zebra
		// branch.
		if (Pausable.class.isAssignableFrom(filterClass)) {
			return host.getVideoRenderer().unwrap(Pausable.class).isZebraEnabled();
		} else if (Renderer.class.isAssignableFrom(filterClass)) {
			return host.getVideoRenderer().unwrap(Renderer.class).isActive();
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setEnabled(final boolean enabled) {
		if (Pausable.class.isAssignableFrom(filterClass)) {
			host.getVideoRenderer().unwrap(Pausable.class).setZebraEnabled(enabled);
		} else if (Renderer.class.isAssignableFrom(filterClass)) {
			if (enabled) {
				// Enabling sets the output to AspectRatio.RATIO_239_100, while disabling calls
				// start() on the same unwrapped renderer.
				host.getVideoRenderer().unwrap(Renderer.class).setOutput(AspectRatio.RATIO_239_100);
			} else {
				host.getVideoRenderer().unwrap(Renderer.class).start();
			}			
		}	
	}
	
	public Class<?> getFilterClass() {
		return filterClass;
	}

	@Override
	public String toString() {
		// A null filter class prints as NoFilter.
		return filterClass == null ? "NoFilter" : filterClass.getSimpleName(); //$NON-NLS-1$
	}
}
