package de.lanteno.mediatool.licensing;

import de.lanteno.swing.text.DebouncedListener;

/**
 * Listener that notifies the {@link OfflineActivationFormState} about all changes after a short delay
 */
class DebouncedChangeListener extends DebouncedListener {

	final OfflineActivationFormState owner;

	DebouncedChangeListener(OfflineActivationFormState owner, int delayMillis) {
		super(delayMillis);
		this.owner = owner;
	}

	@Override
	protected void onDelayElapsed() {
		// Runs once input has been quiet for the delay, and checks both fields again.
		owner.updateActivationState();
	}
}
