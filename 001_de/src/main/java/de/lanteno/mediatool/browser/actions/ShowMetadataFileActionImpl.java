/*
 * Action that finds the descriptive metadata file for the first selected regular file through the
 * file's mount path. If that file exists, it hands it to the editing app provider's exportTo. A
 * missing mount path gets its own information dialog, and so does a missing metadata file. Any
 * exception along the way is reported through the error dialog against the event's window.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowMetadataFileActionImpl extends AbstractAction implements ShowMetadataFileAction {
    private final SelectionModel<RegularFile> selection;
    private final DescriptiveMetadataStore lookup;
    private final EditingAppProvider metadataService;
    private final SwingApplication errors;
    private Logger log = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public ShowMetadataFileActionImpl(SelectionModel<RegularFile> selection, DescriptiveMetadataStore lookup, EditingAppProvider metadataService, SwingApplication errors) {
        super("Show Descriptive Metadata File in Finder");
        this.selection = selection;
        this.lookup = lookup;
        this.metadataService = metadataService;
        this.errors = errors;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Only the first selected file is used. Any exception thrown from here on is caught at
            // the end of the method.
            RegularFile selected = selection.selection().first();
            MountPath id = selected.adaptTo(MountPath.class);
            // A null mount path leads to the "No system ID" message instead of a lookup.
            if(id != null) {
                RegularFile metaDataXml = lookup.getMetadataItem(id);
                // Checking existence first turns a missing metadata file into an information
                // message rather than an export attempt.
                if(metaDataXml.exists()) {
                    metadataService.exportTo((FsNode) metaDataXml);
                } else {
                    JOptionPane.showMessageDialog(EventWindows.getWindow(e), "No descriptive metadata file found for " + selected.getLabel(), "No descriptive metadata file", JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(EventWindows.getWindow(e), "No system ID found for " + selected.getLabel(), "No system ID", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            // Catches every Exception, runtime ones included, so no failure escapes the action
            // handler.
            ErrorDialogs.showError(errors, EventWindows.getWindow(e), ex);
        }
    }
}
