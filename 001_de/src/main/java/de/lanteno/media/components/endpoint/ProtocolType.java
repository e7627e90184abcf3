/*
 * Features that EndpointRegistry checks to decide which protocols to register.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.core.feature.Feature;

public enum ProtocolType implements Feature
{
   FTP,
   SFTP,
   FILE_CATALYST,
   FILE_SYSTEM,
   ASPERA,
   FRAME_IO;
}
