/*
 * Supplies FileAttributes2 metadata for nodes of an SftpFileSystem by running a remote stat on the
 * node's path at each request and wrapping the result in SftpFileMetadata.
 */
package de.lanteno.media.components.sftp;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;

public class SftpMetadataProvider implements MetaDataProvider {

  @Override
  public List<Class<?>> getSupportedTypes() {
    return Arrays.asList(FileAttributes2.class);
  }

  @Override
  @lombok.SneakyThrows
  public <T> T getMetaData(Adaptable source, Class<T> type) {
    RemoteResourceInfo remoteInfo = null;
    if (source instanceof FsNode) {
      FsNode node = (FsNode) source;
      Volume volume = node.getFileSystem();
      if (volume instanceof SftpFileSystem) {
        SftpFileSystem sftpFs = (SftpFileSystem) volume;
        remoteInfo = statInfo(sftpFs.getClient(), node.getPath().toString());
      }
    }
    // Reached for sources that are not nodes of an SftpFileSystem; remote stat failures instead
    // propagate as IOException through @SneakyThrows.
    if (remoteInfo == null) {
      throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
    }
    if (FileAttributes2.class.equals(type)) {
      return type.cast(new SftpFileMetadata(remoteInfo));
    }
    throw new IllegalArgumentException("unsupported metadata type: " + type);
  }

  private static RemoteResourceInfo statInfo(SFTPClient client, String path) throws IOException {
    // Pairs the path, split into components by the server's path helper, with the stat attributes,
    // giving the same structure that a directory listing returns.
    return new RemoteResourceInfo(
        client.getSFTPEngine().getPathHelper().getComponents(path), client.stat(path));
  }
}
