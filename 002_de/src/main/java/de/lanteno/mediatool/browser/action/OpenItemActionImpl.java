/*
 * Opens the first selected file. actionPerformed takes the selection's first item and queues an
 * OpenFileRunnable, which does the opening and uses this action's logger and error handler.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.app.Provided;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenItemActionImpl extends AbstractAction implements OpenItemAction {

    @Provided
    private Selectable<RegularFile> selectionSource;
    /**
     * Package-visible so OpenFileRunnable can log through it.
     */
    final Logger log = LoggerFactory.getLogger(getClass().getName());
    @Provided
    SwingApplication errorHandler;

    public OpenItemActionImpl() {
        super(Resources.getString("Open"));
    }


    @Override
    public void actionPerformed(ActionEvent event) {
        RegularFile item = selectionSource.selection().first();
        // Deferred with invokeLater, so the file is opened after the current event has been
        // handled.
        SwingUtilities.invokeLater(new OpenFileRunnable(this, item, event));
    }

}
