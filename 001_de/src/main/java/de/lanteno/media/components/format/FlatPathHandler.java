package de.lanteno.media.components.format;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

public abstract class FlatPathHandler extends MediaHandler {

    public FlatPathHandler(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public boolean matches4(RegularFile f) {
        Folder dir = f.getContainingFolder();
        FolderFormat folderFormat = (FolderFormat) format;
        // True when the folder from f.getContainingFolder() equals one of the format's folders resolved
        // under root. Format must be a FolderFormat.
        return folderFormat.getFolders().stream().anyMatch(e -> root.resolveFolder(e).equals(dir)); 
    }
    
}
