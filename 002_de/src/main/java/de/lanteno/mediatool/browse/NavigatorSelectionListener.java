package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.events.NavigatorSelectionEvent;
import de.lanteno.mediatool.events.SelectionCause;
import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.swing2.Selection;

import javax.swing.SwingUtilities;

/**
 * Forwards navigator selections to the manager on the EDT.
 */
class NavigatorSelectionListener
        extends AbstractEventHandler<NavigatorSelectionEvent> {

    final BrowseManager manager;

    NavigatorSelectionListener(final BrowseManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(final NavigatorSelectionEvent event) {
        manager.log.debug("handling navigator selection event: {}", event.getSelection().first());
        final Selection selection = event.getSelection();
        // The selection is captured now and handled later on the EDT. A RESTORE cause asks for the
        // last viewed item to be reopened.
        SwingUtilities.invokeLater(
                () -> manager.handleSelection(selection,
                        event.getCause().equals(SelectionCause.RESTORE)));
    }
}
