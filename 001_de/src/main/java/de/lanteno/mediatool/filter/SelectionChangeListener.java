/*
 * Pushes the panel's current selection to its selection handler once a list selection change has
 * settled.
 */
package de.lanteno.mediatool.filter;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SelectionChangeListener implements ListSelectionListener
{
    private static final Logger logger = LoggerFactory.getLogger(SelectionChangeListener.class);
    private BrowsePanel browser;


    SelectionChangeListener(final BrowsePanel browser)
    {
        this.browser = browser;
    }


    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        logger.trace("Selection event {}", e);

        // Events flagged as still adjusting arrive mid-drag and are skipped; invokeLater reads the
        // selection only after the current event has finished.
        if (!e.getValueIsAdjusting()) {
            SwingUtilities.invokeLater(() -> browser.selectionHandler.setSelection((browser.selection())));
        }
    }
}
