/*
 * Path criterion bound to the IN_FOLDER_PATH search field; query building comes entirely from
 * PathCriterion.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.content.FsPath;

class InFolderCriterion extends PathCriterion {
    InFolderCriterion( FsPath path, boolean recursive ) {
        super( SearchField.IN_FOLDER_PATH, path, recursive );
    }
}
