/*
 * Shows a load dialog parented to the window that sent the event and narrowed by a media filename
 * filter. The chosen file, if any, goes to the injected application's openFiles.
 */
package de.lanteno.mediatool.actions;

import javax.annotation.Nullable;
import de.lanteno.mediatool.Resources;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.BaseSwingApplication;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.SwingEvents;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOpenFileAction extends AbstractAction implements OpenFileAction {
    private Logger logger = LoggerFactory.getLogger(OpenFileAction.class);
    @Inject private BaseSwingApplication fileOpener;

    public DefaultOpenFileAction(@Nullable @DeprecatedMarker String name) {
        // A null name falls back to the localized default label.
        super(name == null ? Resources.getString("Menues.File.OpenFile") : name);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Window source = SwingEvents.findWindow(e);
        FileDialog fc = FileDialogFactory.createFileDialog(source, Resources.getString("Menues.File.OpenFile.FileDialog.Title"), FileDialog.LOAD);
        FilenameFilter fileFilter = createFilter();
        fc.setFilenameFilter(fileFilter);
        // For a modal FileDialog, setVisible returns only after the user closes it, so getFile
        // reflects the choice.
        fc.setVisible(true);
        String file = fc.getFile();
        // getFile is null when the dialog is cancelled. Otherwise the path joins the chosen
        // directory and name, and openFiles gets it as a one-element list.
        if (file!=null) {
            File f = new File(fc.getDirectory(), file);
            logger.debug("Opening file: {}", f.getAbsolutePath());
            fileOpener.openFiles(Collections.singletonList(f));
        }
    }

    private FilenameFilter createFilter() {
        return new MediaFileFilter(this);
    }
}
