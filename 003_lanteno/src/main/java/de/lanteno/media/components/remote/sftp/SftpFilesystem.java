/*
 * Exposes an SFTP server as an AbstractVolume whose storage calls go to a nested session that
 * wraps the connection's SFTPClient. open and openAt build the volume, name it after the site's
 * URI path unless a root path is given, and register SftpMetadataResolver for file attributes. The
 * session checks existence with a stat and lists children by name. It creates missing directories
 * from the deepest existing one downward. It decides whether a path is a directory from its
 * parent's listing or, for a path with no parent, from a stat.
 */
package de.lanteno.media.components.remote.sftp;

import com.google.common.base.Preconditions;

import de.lanteno.content.CloseableIterable;
import de.lanteno.content.FileObject;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.impl.AbstractVolume;
import de.lanteno.content.impl.StorageHandler;
import de.lanteno.media.components.sftp.SftpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Deque;
import java.util.LinkedList;

import lombok.SneakyThrows;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.SFTPClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpFilesystem extends AbstractVolume {
	
	private static final Logger log = LoggerFactory.getLogger(SftpFilesystem.class);

	private final SftpSession session;

	/**
	 * Only the connection is checked here; a null site fails when the session reads its path.
	 */
	public SftpFilesystem(URI site, SftpConnection connection) {
		Preconditions.checkNotNull(connection, "connection must not be null");
		session = new SftpSession(site, connection);
	}
	
	public static SftpFilesystem open(URI site, SftpConnection connection) {
		return openAt(site, connection, null, false);
	}
	
	/**
	 * Open a file system and handle baseUrl (site) as rootPath.
	 * The serverSideRootPath flag is currently ignored.
	 */
	public static SftpFilesystem openAt(URI site, SftpConnection connection, String rootPath, boolean serverSideRootPath) {

		SftpFilesystem fs = new SftpFilesystem(site, connection);
		fs.setName(rootPath == null ? fs.getSession().getRootPath() : rootPath);
		
		fs.addMetaDataProvider(new SftpMetadataResolver());
		
		return fs;
	}
	
	public SftpSession getSession() {
		return session;
	}
	
	@Override
	public StorageHandler getHandler() {
		return getSession();
	}
	
	static class SftpSession implements StorageHandler {

		private final SFTPClient sftp;
		private final String rootPath;

		SftpSession(URI site, SftpConnection connection) {
			this.sftp = connection.getSftpClient();
			this.rootPath = site.getPath();
		}
		public String getRootPath() {
			return rootPath;
		}
		public SFTPClient getClient() {
			return sftp;
		}
		
		@Override
		public boolean exists(Path2 path) {
			try {
				// statExistence yields null for a missing path. An I/O error is logged at debug
				// level and also reported as not existing.
				return this.sftp.statExistence(path.toString()) != null;
			} 
			catch (IOException e) {
				log.debug("Failed to check existence of path: {}", path, e);
			}
			return false;
		}

		@Override
		public boolean canRead(Path2 path) {
			return false;
		}

		@Override
		public boolean canWrite(Path2 path) {
			return false;
		}

		@Override
		public boolean canExecute(Path2 path) {
			return true;
		}

		@Override
		@SneakyThrows
		public CloseableIterable<Path2> list2(Path2 path) {
			// The list is built once, so the returned iterable can be iterated repeatedly. An ls
			// failure escapes unchecked through SneakyThrows.
			return this.sftp.ls(path.toString()).stream().map(f -> path.resolve(f.getName())).toList()::iterator;
		}

		@SneakyThrows
		private void makeDirectories(Path2 path) {
			// Walks upward from path, pushing each missing level, until it reaches an existing
			// directory or the root, then creates the levels top-down. For /a/b/c where only /a
			// exists, /a/b/c and then /a/b are pushed, so /a/b is made before /a/b/c.
			Deque<String> paths = new LinkedList<>();
			Path2 tmpPath = path;
			FileAttributes fileAttributes;
			// The root itself is never statted or created.
			while (!tmpPath.equals(Path2.ROOT)) {
				fileAttributes = sftp.statExistence(tmpPath.toString());
				if (fileAttributes == null) {
					paths.push(tmpPath.toString());
					tmpPath = tmpPath.getParent();
				}
				else if (fileAttributes.getType() == FileMode.Type.DIRECTORY) {
					break;
				}
				else {
					// A non-directory anywhere on the chain stops the call before anything is
					// created.
					throw new IOException(tmpPath.toString() + " exists but is not a directory");
				}
			}
			while (!paths.isEmpty()) {
				sftp.mkdir(paths.pop());
			}
		}
		
		@Override
		public void createDirectories(Path2 path) {
			makeDirectories(path);
		}

		@Override
		public void deleteFile(Path2 path) {
			
		}

		@Override
		@SneakyThrows
		public boolean isDirectory(Path2 path) {
			// A path with no parent is checked with a stat. Otherwise the parent is listed and the
			// code looks for a directory entry whose path string equals path.toString(), so the
			// result depends on ls reporting paths in that same form.
			Path2 tmpPath = path.getParent();
			if (tmpPath == null) {
				FileAttributes attrs = this.sftp.statExistence(path.toString());
				return attrs != null && attrs.getType() == FileMode.Type.DIRECTORY;
			}
			return this.sftp.ls(tmpPath.toString()).stream().anyMatch(f -> f.getPath().equals(path.toString()) && f.isDirectory());
		}

		@Override
		public boolean isFile(Path2 path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void delete2(Path2 path) {
			
		}

		@Override
		public void create(Path2 path) {
			
		}

		@Override
		public void copyTo(Path2 path, FileObject target, FileObject.CopyOption... options) {
			
		}

		@Override
		public InputStream getInputStream(Path2 path) {
			return null;
		}

		@Override
		public OutputStream getOutputStream(Path2 path, OutputSink.OpenOption... options) {
			return null;
		}

		@Override
		public ReadableByteChannel getReadableChannel(Path2 path) {
			return null;
		}

		@Override
		public WritableByteChannel getWritableChannel(Path2 path, OutputSink.OpenOption... options) {
			return null;
		}

		@Override
		public URI toUri(Path2 path) {
			return null;
		}

		@Override
		public URL toUrl(Path2 path, String...options) {
			return null;
		}

		@Override
		public boolean moveTo(Path2 path, FileObject dst) {
			return false;
		}
	}
}
