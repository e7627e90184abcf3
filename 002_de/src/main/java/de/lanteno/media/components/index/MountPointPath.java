/*
 * Immutable pair of a non-null mount point and a non-empty path on it, where / means the mount
 * point root. Equality and hashing use the mount point's UUID and the exact path. toString gives
 * uuid:path, the string SystemIds hashes.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;

public class MountPointPath {
  private final MountPoint mountPoint;
  private final String path;
  
  public MountPointPath(MountPoint mountPoint, String path) {
    Preconditions.checkNotNull(mountPoint, "mountPoint must not be null");
    Checks.checkNotNullOrEmpty(path, "path must not be empty");
    this.mountPoint = mountPoint;
    this.path = path;
  }
  
  public String getMountPointName() {
    return mountPoint.getUuid();
  }
  
  public MountPoint getMountPoint() {
    return mountPoint;
  }
  
  public String getPath() {
    return path;
  }
  
  public boolean isRoot() {
    return "/".equals(path);
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getMountPointName());
    sb.append(':');
    sb.append(path);
    return sb.toString();
  }
  
  /**
   * Looser than equals: it compares mount points with their own equals and paths while ignoring
   * case, so /A.jpg and /a.jpg on one mount point match here but not in equals.
   */
  public boolean isSameLocation(MountPointPath p) {
    if (!mountPoint.equals(p.mountPoint))
      return false;
    if (!path.toString().equalsIgnoreCase(p.path.toString()))
      return false;
    return true;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash covers the same two parts as equals, UUID and path, so equal instances hash alike.
    result = prime * result + (mountPoint.getUuid().hashCode());
    result = 31 * result + path.hashCode();
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MountPointPath other = (MountPointPath) obj;
    if (!mountPoint.getUuid().equals(other.mountPoint.getUuid()))
      return false;
    if (!path.equals(other.path))
      return false;
    return true;
  }
}
