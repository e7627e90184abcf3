package de.lanteno.media.components.mediamanager;

import de.lanteno.storage.FilePath;

/**
 * The query targets IN_FOLDER_PATH; rendering is inherited from PathCriterion.
 */
class InFolderCriterion extends PathCriterion {
    InFolderCriterion( FilePath path, boolean recursive ) {
        super( SearchField.IN_FOLDER_PATH, path, recursive );
    }
}
