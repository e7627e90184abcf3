/*
 * Treats a file as essence when its direct parent is one of the format's named folders resolved
 * under the root; the format must be a NamedFolderFormat.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;

public abstract class SubfolderContainer extends MediaContainer {

    public SubfolderContainer(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public boolean containsEssence(RegularFile file) {
        Folder parent = file.getParent();
        // Only the immediate parent counts, so root/DCIM/100/x.jpg is not essence for the folder
        // name DCIM.
        return ((NamedFolderFormat) format).getFolderNames().stream()
                .anyMatch(n -> root.resolveFolder(n).equals(parent));
    }
}
