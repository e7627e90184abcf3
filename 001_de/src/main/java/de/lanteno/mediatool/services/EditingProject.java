/*
 * A project opened in an editing application, with its files and its load and read-only state,
 * released when done.
 */
package de.lanteno.mediatool.services;

import de.lanteno.content.RegularFile;

import java.util.List;

public interface EditingProject {
    
    EditingApplication getApplication();

    List<RegularFile> getItems();
    
    boolean isLoaded();
    boolean isReadOnly();
    
    void release();    
}
