package de.lanteno.media.components.folders;

import de.lanteno.content.Entry;
import de.lanteno.content.Folder;

public abstract class SubfolderContainer extends MediaContainer {

    public SubfolderContainer(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public boolean containsEssence(Entry file) {
        // Only the file's direct parent is checked, so files deeper inside a named folder do not
        // count. The format must be a NamedFolderFormat.
        Folder parent = file.getParentFolder();
        return ((NamedFolderFormat) format).getFolderNames().stream()
                .anyMatch(n -> root.resolveFolder(n).equals(parent));
    }
}
