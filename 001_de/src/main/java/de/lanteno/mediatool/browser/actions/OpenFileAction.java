/*
 * Opens the first selected file. The selection model and error reporter are field-injected, and
 * OpenFileTask later reads the reporter and the logger from this action.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.inject.Secondary;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFileAction extends AbstractAction implements ToolbarAction {

    @Secondary
    private SelectionModel<RegularFile> selectionProvider;

    final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Secondary
    SwingApplication errorReporter;

    public OpenFileAction() {
        super(Resources.getText("Open"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        final RegularFile item = selectionProvider.selection().first();
        // The item is read now, when the action fires. Opening is queued with invokeLater, so it
        // runs in a later pass of the event thread.
        SwingUtilities.invokeLater(new OpenFileTask(this, item, event));
    }
}
