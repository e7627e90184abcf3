/*
 * Callbacks for a tree walk. The deleting visitors remove folders in postVisitFolder, so they rely
 * on it coming after a folder's entries.
 */
package de.lanteno.content;

import java.io.IOException;

public interface Visitor {
    VisitResult visitFolder(Folder folder);

    VisitResult visitError(IOException e);

    VisitResult visitFile(RegularFile file);

    VisitResult postVisitFolder(Folder folder);
}
