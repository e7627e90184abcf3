package de.lanteno.media.components.upload;

import de.lanteno.inject.permission.Named2;

/**
 * Permissions checked to decide which upload protocols are registered.
 */
public enum ProtocolType implements Named2 {

    FTP,
    SFTP,
    FILE_SYSTEM

}
