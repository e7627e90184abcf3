/*
 * Decides, for one source file and its copy target, whether and where to copy according to a
 * ConflictPolicy. resolve returns the target to write to, a renamed sibling, or null to skip. The
 * decision compares the source's modification time and length with the target's.
 */
package de.lanteno.media.components.index;

import java.io.File;
import java.util.Date;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCopyTask {

  /**
   * Quelle
   */
  private final File file;

  /**
   * Ziel
   */
  private final RegularFile target;

  @Override
  public String toString() {
    return String.format("<File:source=%s, target=%s, command=%s", file.getAbsolutePath(), target.getResource().toString(), policy.toString());
  }

  /**
   * Regel
   */
  private final ConflictPolicy policy;

  public FileCopyTask(File file, RegularFile target, ConflictPolicy policy) {
    this.file = file;
    this.target = target;
    this.policy = policy;
  }

  /**
   * Finds a resolution for the conflict (e.g. same source and target)
   * @return the target to copy to, or null if the file should be skipped
   */
  public RegularFile resolve() {
    // Cases fall through. A RENAME whose target matches neither instanceof check goes on to the
    // size check. OVERWRITE_IF_DIFFERENT_SIZE then also requires the source to be newer, and
    // OVERWRITE_IF_NEWER checks only the date.
    switch(policy) {
      case SKIP:
        logger.debug("Skipping {}", file);
        return null;
      case RENAME:
        logger.debug("Renaming {}", file);
        if(target instanceof RegularFile) {
          // Asks FileUtils for a free name next to the target's file and returns the parent's item
          // with that name instead of the original target.
          return target.getParent().itemNamed(FileUtils.availableFile(FileUtils.fromContent(target), true).getName());
        }
        if(target instanceof Folder) {
          return target.getParent().folderNamed(FileUtils.availableFile(FileUtils.fromContent(target), true).getName());
        }
        // falls through
      case OVERWRITE_IF_DIFFERENT_SIZE:
        if(isSameSize()) {
          logger.debug("Skipping (same size) {}", file);
          return null;
        }
        // falls through
      case OVERWRITE_IF_NEWER:
        if(!isNewer()) {
          logger.debug("Skipping (not newer) {}", file);
          return null;
        }
        break;
      case OVERWRITE:
        break;
      default:
        return null;
    }

    logger.debug("Copy (optionally replacing) {}", file);
    return target;
  }

  private boolean isNewer() {
    // True only when the source's last-modified time is strictly after the target's, so equal
    // times count as not newer.
    return new Date(file.lastModified()).after(target.getLastModified());
  }

  private boolean isSameSize() {
    // Targets that are not a RegularFile count as the same size, so OVERWRITE_IF_DIFFERENT_SIZE
    // skips them.
    return target instanceof RegularFile ? ((RegularFile)target).getSize() == file.length() : true;
  }

  private Logger logger = LoggerFactory.getLogger(getClass().getName());
}
