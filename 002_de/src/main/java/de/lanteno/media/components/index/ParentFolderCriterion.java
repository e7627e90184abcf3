/*
 * Path criterion on the mount-point-relative path, optionally also matching deeper paths.
 */
package de.lanteno.media.components.index;

import de.lanteno.fs.Resource;

class ParentFolderCriterion extends PathCriterion {

  ParentFolderCriterion(Resource pFolder, boolean pIncludeSubFolders) {
    super(MetadataField.MOUNT_POINT_RELATIVE_PATH, pFolder, pIncludeSubFolders);
  }
}
