/*
 * One editing application, with its kind, name and id, and the project it opens for one file or
 * several.
 */
package de.lanteno.mediatool.services;

import de.lanteno.content.RegularFile;

public interface EditingApplication {

    EditingAppType getType();
    
    String getName();
    String getId();
    
    EditingProject projectFor(RegularFile file);
    EditingProject projectsFor(Iterable<RegularFile> files);
}
