/*
 * Mount point backed by an S3 file system, built from an endpoint, access key and secret key,
 * rooted at the mount's path and honouring its read-only flag.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.media.components.s3.S3FileSystem;

public class S3MountPoint
    extends MountPoint
{

	private String endpoint;
	private String accessKey;
	private String secretKey;

	public S3MountPoint(String uuid, String label, String internalName, String path,
	                    String storeLocation,
	                    boolean internal, boolean network, boolean readOnly,
	                    boolean enabled, boolean temporary, boolean persistent,
	                    String endpoint, String accessKey, String secretKey)
	{
		super(uuid, label, internalName, path, storeLocation, internal, network, readOnly, enabled,
		      temporary,
		      persistent);
		this.endpoint = endpoint;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		// The volume is built here, after the endpoint and keys are set, and stored in location;
		// createLocation returns null instead.
		this.location = createVolume();
	}

	@Override
	protected Volume createLocation()
	{
		return null;
	}

	private Volume createVolume()
	{
		FsPath fsPath = FsPath.of(path);
		return S3FileSystem.create(endpoint, accessKey, secretKey, fsPath, readOnly);
	}

	@Override
	public boolean isAvailable()
	{
		// Always reported available, without contacting the endpoint.
		return true;
	}

}
