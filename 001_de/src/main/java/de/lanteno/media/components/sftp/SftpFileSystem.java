/*
 * A file system view over a remote SFTP server, built on the stub resource base class and reached
 * through one SFTP client taken from the session at construction. Existence checks, folder checks
 * and listings each issue remote calls through that client. Folder creation walks up to the
 * nearest existing directory and creates the missing ones top down. open names the instance after
 * its root path when no name is given and registers the SFTP metadata provider.
 */
package de.lanteno.media.components.sftp;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.volume.cache.AbstractEntry;
import de.lanteno.media.components.sftp2.SftpSession;
import de.lanteno.media.components.resource.StubResource;

import java.io.IOException;
import java.net.URI;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.SFTPClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpFileSystem extends StubResource {

  private static final Logger LOG = LoggerFactory.getLogger(SftpFileSystem.class);

  private SftpSession connection;
  private SFTPClient client;
  private final String rootPath;

  public SftpFileSystem(URI uri, SftpSession connection, boolean readOnly) {

    super(readOnly);
    // Fails fast here, because the lines below dereference the session.
    Preconditions.checkNotNull(connection, "connection must not be null");
    this.connection = connection;
    this.rootPath = uri.getPath();
    this.client = connection.getSftpClient();
  }

  public static SftpFileSystem open(URI uri, SftpSession connection) {
    return open(uri, connection, null, false);
  }

  public static SftpFileSystem open(
      URI uri, SftpSession connection, String name, boolean writeable) {
    SftpFileSystem fileSystem = new SftpFileSystem(uri, connection, writeable);
    fileSystem.setName(name != null ? name : fileSystem.getPath());
    fileSystem.addMetaDataProvider(new SftpMetadataProvider());
    return fileSystem;
  }

  @Override
  protected boolean exists(FsPath path) {
    try {
      // statExistence returns null for a missing path, so any other result counts as present; an
      // IOException is logged and treated as absent.
      return client.statExistence(path.toString()) != null;
    } catch (IOException ex) {
      LOG.debug("Failed to check existence of path", path, ex);
      return false;
    }
  }

  @Override
  protected boolean isExecutable(FsPath path) {
    return true;
  }

  @Override
  @SneakyThrows
  protected Listing<FsNode> listChildren(FsPath path, Predicate<? super FsNode> filter) {

    // The listing is fetched and filtered eagerly, so the returned Listing replays this snapshot
    // and each iteration creates a fresh iterator.
    List<FsNode> l =
        client
            .ls(path.toString())
            .stream()
            .<FsNode>map(f -> new AbstractEntry(this, path.resolve(f.getName())))
            .filter(filter::apply)
            .collect(Collectors.toList());
    return () -> l.iterator();
  }

  @SneakyThrows
  private void ensureDirectory(FsPath path) {
    Deque<String> dirsToCreate = new LinkedList<>();
    FsPath p = path;
    // Walks upward until an existing directory stops the loop, pushing each missing path. Push and
    // pop both use the front, so creation runs parent first. Example: for /a/b/c with only /a
    // present, /a/b/c and then /a/b are pushed, and /a/b is created before /a/b/c.
    while (!p.equals(FsPath.ROOT)) {
      FileAttributes a = client.statExistence(p.toString());
      if (a == null) {
        dirsToCreate.push(p.toString());
        p = p.getParent();
      } else if (a.getType() != FileMode.Type.DIRECTORY) {
        // Rethrown unchecked through @SneakyThrows, so nothing is created when an ancestor is a
        // file.
        throw new IOException(p.toString() + " exists but is not a directory");
      } else {
        break;
      }
    }
    while (!dirsToCreate.isEmpty()) {
      client.mkdir(dirsToCreate.pop());
    }
  }

  @Override
  protected void createFolder(FsPath path) {
    ensureDirectory(path);
  }

  @Override
  @SneakyThrows
  protected boolean isFolder(FsPath path) {
    FsPath parent = path.getParent();
    return client.ls(parent.toString()).stream().anyMatch(r -> r.getPath().equals(path.toString()) && r.isDirectory());
  }

  public String getPath() {
    return rootPath;
  }

  public SFTPClient getClient() {
    return client;
  }

}
