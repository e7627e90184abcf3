/*
 * Holds input files, settings and dialog options filled by field injection rather than by a
 * constructor. Its run method does nothing, so in the code here its only role is to expose these
 * values through getters.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.SourceItem;
import de.lanteno.swing.dialog.DialogOptions;

import java.util.List;

import javax.inject.Inject;

public class PreviewDialogContext implements ThrowingTask {

    /**
     * Empty body: running this task has no effect.
     */
    @Override
    public void run() {

    }

    public List<SourceItem> getInputFiles() {
        return inputFiles;
    }

    @Inject
    private List<SourceItem> inputFiles;
    @Inject
    private RenameSettings settings;
    @Inject
    private DialogOptions options;

    public RenameSettings getSettings() {
        return settings;
    }

    public DialogOptions getOptions() {
        return options;
    }
}
