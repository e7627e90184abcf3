package de.lanteno.media.components.index;

/**
 * Policy for dealing with different resources having
 * the same or overlapping resource target.
 *
 */
public enum ConflictPolicy {

  /**
   * Overwrites the existing file
   */
  OVERWRITE,

  /**
   * Overwrite only if the existing file is older than the file that should be copied.
   */
  OVERWRITE_IF_NEWER,

  /**
   * Overwrite only if the existing file differs in size from the file that should be copied
   */
  OVERWRITE_IF_DIFFERENT_SIZE,

  /**
   * Rename the file to a unique name.
   */
  RENAME,

  /**
   * Skip the file
   */
  SKIP;
}
