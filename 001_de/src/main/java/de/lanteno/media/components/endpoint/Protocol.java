/*
 * Plugin for one transfer protocol: names it, lists its URI schemes, and supplies its serializer
 * and endpoint factory. The constants are keys of EndpointRegistry's protocol table and the stored
 * type values.
 */
package de.lanteno.media.components.endpoint;

import java.util.Map;

import javax.annotation.Nonnull;

public interface Protocol
{
   static final String FTP = "FTP";
   static final String SFTP = "SFTP";
   static final String FILE_SYSTEM = "FileSystem";
   static final String FILE_CATALYST = "FileCatalyst";
   static final String SIGNIANT = "Signiant";
   static final String ASPERA = "Aspera";
   static final String FRAME_IO = "FrameIO";

   EndpointFactory createFactory(@Nonnull Map<String, Object> options);

   String getName();

   String getLabel();

   String[] getSchemes();

   EndpointSerializer getSerializer();
}
