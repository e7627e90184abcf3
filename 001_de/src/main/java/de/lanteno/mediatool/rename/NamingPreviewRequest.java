package de.lanteno.mediatool.rename;

import de.lanteno.media.components.SourceItem;

import java.util.List;

import javax.inject.Inject;

/**
 * Input files and settings for a naming preview. The caller's list is kept, not copied.
 */
public class NamingPreviewRequest {

    private List<SourceItem> inputFiles;
    private RenameSettings settings;

    @Inject
    public NamingPreviewRequest(List<SourceItem> inputFiles, RenameSettings settings) {
        this.inputFiles = inputFiles;
        this.settings = settings;
    }

    public List<SourceItem> getInputFiles() {
        return inputFiles;
    }

    public RenameSettings getSettings() {
        return settings;
    }
}
