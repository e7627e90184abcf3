/*
 * Pass-through state that opens the buy page for the dialog's current license key in the system
 * browser whenever the machine tries to enter it.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.awt.Desktop;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class OpenLinkState<T extends LicenseDialog<T>> extends DefaultState<T> {
	static final String stateId = OpenLinkState.class.getSimpleName();

	OpenLinkState() {
		super(stateId);
	}

	@Override
	public boolean canEnter(final StateMachine<T> splashDialog, final State<T> previousState) {
		try {
			// Any failure, such as a URL that is not a valid URI or a desktop without browse
			// support, is only logged, and entry is still allowed.
			Desktop.getDesktop().browse(new URI(ServiceUrls.getInstance().buyUrl(splashDialog.getComponent().getLicenseKey())));
		} catch (Exception exception) {
			log.warn("Could not parse and open link {}", ServiceUrls.getInstance().buyUrl(splashDialog.getComponent().getLicenseKey()));
		}
		return true;
	}

}
