package de.lanteno.swing2;

/**
 * Receives a FilesEvent carrying its own copy of the file list.
 */
public interface FileOpenListener {

    /**
     * Callback for opening files.
     * 
     * @param event
     *            The event holding the files to open.
     */
    public void openFiles(FilesEvent event);
}
