/*
 * Forwards finished list selection changes to the browser's selection listener. Events still
 * marked as adjusting are skipped, so a drag reports only once.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SelectionChangeListener implements ListSelectionListener {

  private BrowsePanel browser;
  private static final Logger log = LoggerFactory.getLogger(SelectionChangeListener.class);

  public SelectionChangeListener(BrowsePanel browser) {
    this.browser = browser;
  }

  @Override
  public void valueChanged(ListSelectionEvent event) {
    log.trace("Selection event {}", event);
    if (!event.getValueIsAdjusting()) {
      // The selection is read when the queued task runs, not when the event arrived.
      SwingUtilities.invokeLater(() -> browser.selectionListener.selectionChanged(browser.selection()));
    }
  }
}
