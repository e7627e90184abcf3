/*
 * Opens the buy page for the controller's link key in the desktop browser when the state is
 * entered. If parsing or opening fails, the URL is rebuilt and logged as a warning. beforeEnter
 * returns true in both cases.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.ServerUrls;
import de.lanteno.state.StateContext;
import de.lanteno.state.Transition;
import de.lanteno.state.State;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OpenLinkState<C extends LicenseDialog3<C>> extends State<C> {

	static final String simpleName = OpenLinkState.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(OpenLinkState.class);

	OpenLinkState() {
		super(simpleName);
	}
	
	@Override
	public boolean beforeEnter(StateContext<C> ctx, Transition<C> transition) {
		try {
			Desktop.getDesktop().browse(new URI(ServerUrls.getInstance().getBuyUrl(ctx.getController().getLinkKey())));
		}
		catch (Exception ex) {
			log.warn("Could not parse and open link {}", ServerUrls.getInstance().getBuyUrl(ctx.getController().getLinkKey()));
		}
		return true;
	}
	
}
