package de.lanteno.media.components.endpoint;

import de.lanteno.app.store.StoreKey;

/**
 * Feature keys checked by EndpointRegistry. A disabled type registers no protocol, so its
 * endpoints are not loaded.
 */
public enum ProtocolType implements StoreKey
{
   FTP,
   SFTP,
   FILE_CATALYST,
   FILE_SYSTEM,
   ASPERA,
   FRAME_IO;
}
