/*
 * Creates a new FolderBrowserBuilder for each chooser.
 */
package de.lanteno.mediatool.chooser;

public class FolderBrowserBuilderFactory {

    public FolderBrowserBuilder newBuilder() {
        return new FolderBrowserBuilder();
    }
    
}
