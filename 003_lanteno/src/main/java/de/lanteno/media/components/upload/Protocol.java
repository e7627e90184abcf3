package de.lanteno.media.components.upload;

import jakarta.annotation.Nonnull;

import java.util.Map;

/**
 * Stored endpoints load again only if getId equals the key under which the registry registers this
 * protocol.
 */
public interface Protocol {

	public static final String FTP_TYPE = "FTP";
	public static final String SFTP_TYPE = "SFTP";
	public static final String FILE_SYSTEM_TYPE = "FileSystem";
	public static final String SIGNIANT_TYPE = "Signiant";

	ProtocolFactory createFactory(@Nonnull Map<String, Object> options);

	/**
	 * The internal ID
	 */
	String getId();

	/**
	 * The name to present the provider
	 */
	String getDisplayName();

	/**
	 * The URI schemes supported (e.g. ftp, http)
	 */
	String[] getSupportedSchemes();

	/**
	 * Returns the serializer for this protocol.
	 */
	EndpointSerializer getSerializer();
}
