/*
 * Value object pairing a mount point with a path inside it; equals and hashCode use the mount
 * point's UUID and the exact path.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;

public class MountPath
{
	private final MountPoint mountPoint;
	private final String path;

	public MountPath(MountPoint mountPoint, String path)
	{
		Preconditions.checkNotNull(mountPoint, "mountPoint must not be null");
		Checks.checkNotEmpty(path, "path must not be empty");

		this.mountPoint = mountPoint;
		this.path = path;
	}

	public String getMountName()
	{
		return mountPoint.getUuid();
	}

	public MountPoint getMountPoint()
	{
		return mountPoint;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isRoot()
	{
		// Only the exact string "/" counts as the root.
		return "/".equals(path);
	}

	@Override
	public String toString()
	{
		// Example: a mount with UUID u1 and path /Music prints as u1:/Music.
		return getMountName() + ":" + path;
	}

	public boolean isSameLocation(MountPath mountPath)
	{
		// Unlike equals, this compares mount points with MountPoint.equals and ignores case in
		// paths, so /Music and /music count as the same location.
		return mountPoint.equals(mountPath.mountPoint)
		    && path.toString().equalsIgnoreCase(mountPath.path.toString());
	}

	/**
	 * True when both paths lie in the same mount point, whatever their paths.
	 */
	public boolean isOnSameMountPoint(MountPath mountPath)
	{
		return mountPoint.equals(mountPath.mountPoint);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the same two parts that equals checks, which keeps hashCode consistent with it.
		result = prime * result + mountPoint.getUuid().hashCode();
		result = prime * result + path.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MountPath other = (MountPath) obj;
		if (!mountPoint.getUuid().equals(other.mountPoint.getUuid()))
			return false;
		if (!path.equals(other.path))
			return false;
		return true;
	}
}
