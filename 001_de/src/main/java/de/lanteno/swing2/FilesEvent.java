/*
 * App event carrying files to open; the constructor copies the given iterable into its own list,
 * which getFiles returns directly.
 */
package de.lanteno.swing2;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

public class FilesEvent extends AppEvent {
    
    private List<File> files;
    
    public FilesEvent(Iterable<File> files) {
        this.files = Lists.newArrayList(files);
    }
    
    public List<File> getFiles() {
        return files;
    }
}
