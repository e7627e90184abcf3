/*
 * Switches the right pane's CardLayout between the Activity and Browse cards whenever the
 * navigator selection changes; MainWindow subscribes it to NavigatorSelectionEvent. The card names
 * used here must match those MainWindow used when adding the panels.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.events.NavigatorSelectionEvent;
import de.lanteno.mediatool.navigator.JobsSection;
import de.lanteno.swing2.AbstractEventHandler;

import java.awt.CardLayout;

import javax.swing.JPanel;

class ContentSwitchListener extends AbstractEventHandler<NavigatorSelectionEvent> {
    final CardLayout layout;
    final JPanel rightPane;
    final MainWindow mainWindow;

    ContentSwitchListener(final MainWindow mainWindow, final CardLayout contentCards,
                          final JPanel rightPane) {
        this.mainWindow = mainWindow;
        this.layout = contentCards;
        this.rightPane = rightPane;
    }

    @Override
    public void handle(final NavigatorSelectionEvent event) {
        // Any selection outside the JOBS section falls back to the Browse card.
        if (event.getSelection().getSection() == JobsSection.JOBS) {
            layout.show(rightPane, "Activity");
        } else {
            layout.show(rightPane, "Browse");
        }
    }
}
