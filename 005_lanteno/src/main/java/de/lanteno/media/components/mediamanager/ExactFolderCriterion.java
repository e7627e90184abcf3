/*
 * Path criterion bound to the EXACT_FOLDER_PATH search field; all query building is inherited from
 * PathCriterion.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.content.FsPath;

class ExactFolderCriterion extends PathCriterion {
    ExactFolderCriterion( FsPath path, boolean recursive ) {
        super( SearchField.EXACT_FOLDER_PATH, path, recursive );
    }
}
