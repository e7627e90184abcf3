package de.lanteno.media.components.upload;

import de.lanteno.app.features.Named2;

/**
 * Permissions that EndpointRegistry checks to decide which protocols to register.
 */
public enum ProtocolType implements Named2 {

    FTP,
    SFTP,
    FILE_SYSTEM

}
