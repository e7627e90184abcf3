/*
 * Opens a license-server page for the current machine in the system browser. The URL comes from
 * ServiceUrls, keyed by the dialog owner's udid. The state stays usable when the link cannot be
 * opened.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the dialog type, so the welcome and try-premium dialogs both register their own
 * instance.
 */
class BrowseLinkState<C extends LicenseDialog<C>> extends DefaultState<C> {

  static final String STATE_NAME = BrowseLinkState.class.getSimpleName();

  private static final Logger LOG = LoggerFactory.getLogger(BrowseLinkState.class);

  BrowseLinkState() {
    super(STATE_NAME);
  }

  /**
   * Any failure is caught by the single Exception handler and only logged: a malformed URI, a
   * desktop without browse support, or an I/O error. The method returns true in every case.
   */
  @Override
  public boolean openLink(StateMachine<C> context,
      State<C> fState) {
    try {
      Desktop.getDesktop().browse(new URI(ServiceUrls.getInstance().getLinkUrl(context.getOwner().getUdid())));
    } catch (Exception ex) {
      LOG.warn("Could not parse and open link {}", ServiceUrls.getInstance().getLinkUrl(context.getOwner().getUdid()));
    }
    return true;
  }

}
