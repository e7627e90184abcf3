/*
 * File metadata for one SFTP directory entry, read once from the remote info at construction and
 * held as attributes. Last-modified time, size, content type and the directory and regular-file
 * flags come from that snapshot. Creation time, keyed attribute access and start/stop throw
 * UnsupportedOperationException.
 */
package de.lanteno.media.components.sftp;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;

import java.util.Date;
import java.util.List;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

public class SftpFileMetadata implements FileAttributes2 {

  private Attribute2<Date> lastModifiedTime;
  private Attribute2<Long> size;
  protected Attribute2<ContentType2> type;
  private boolean directory;
  private boolean regularFile;

  public SftpFileMetadata(RemoteResourceInfo remoteInfo) {
    // Attributes are read once here and are not refreshed if the remote file changes. The mtime is
    // multiplied by 1000 because Date takes milliseconds.
    FileAttributes attributes = remoteInfo.getAttributes();
    // SFTP reports the modification time in seconds
    lastModifiedTime =
        AttributeFactory.create(
            "lastModifiedTime", new Date(attributes.getMtime() * 1000L), true, Date.class, this);
    size = AttributeFactory.create("size", attributes.getSize(), true, Long.class, this);
    // The type is guessed from the file name only; when no type is recognized it falls back to
    // UNKNOWN, so the attribute is not created with a null value.
    ContentType2 type = ContentType2.fromFileName(remoteInfo.getName());
    if (type == null) {
      type = ContentType2.UNKNOWN;
    }
    this.type = AttributeFactory.create("type", type, true, ContentType2.class, this);
    // Both flags come from the remote entry's type, so a symbolic link or special file reports
    // false for both.
    this.directory = remoteInfo.isDirectory();
    this.regularFile = remoteInfo.isRegularFile();
  }

  @Override
  public Attribute2<Date> getLastModifiedTime() {
    return lastModifiedTime;
  }

  @Override
  public Attribute2<Date> getCreationTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Attribute2<Long> getSize() {
    return size;
  }

  @Override
  public Attribute2<ContentType2> getType() {
    return type;
  }

  @Override
  public boolean isDirectory() {
    return directory;
  }

  @Override
  public boolean isRegularFile() {
    return regularFile;
  }

  @Override
  public <T> Attribute2<T> getAttribute(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T getValue(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Attribute2> getAttributes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void start() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void stop() {
    throw new UnsupportedOperationException();
  }
}
