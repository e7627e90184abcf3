/*
 * Path criterion on the volume-relative path, optionally also matching paths below the folder.
 */
package de.lanteno.media.components.index;

import de.lanteno.fs.Resource;

class FolderTreeCriterion extends PathCriterion {

  FolderTreeCriterion(Resource pFolder, boolean pIncludeSubFolders) {
    super(MetadataField.VOLUME_RELATIVE_PATH, pFolder, pIncludeSubFolders);
  }
}
