/*
 * Exposes an FTP server as an AbstractVolume whose storage calls go to a nested session that wraps
 * the connection's FTPClient. open and openAt build the volume, name it after the site's URI path
 * or a given root path, and register FtpMetadataResolver so file attributes come from the server.
 * The session checks existence by listing the parent directory and lists children by name. It
 * creates directory chains by walking working directories from the root. Several session methods
 * change the client's working directory, so that directory is shared state, and later relative
 * commands depend on it.
 */
package de.lanteno.media.components.remote.ftp;

import com.google.common.base.Preconditions;

import de.lanteno.content.CloseableIterable;
import de.lanteno.content.FileObject;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.impl.AbstractVolume;
import de.lanteno.content.impl.StorageHandler;
import de.lanteno.media.components.upload.ftp.FtpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFilesystem extends AbstractVolume {
	
	private static final Logger log = LoggerFactory.getLogger(FtpFilesystem.class);
	
	private final FtpSession session;

	
	/**
	 * Protected; callers use open or openAt, which also set the name and add the metadata
	 * provider.
	 */
	protected FtpFilesystem(URI uri, FtpConnection connection) {
		Preconditions.checkNotNull(uri, "uri must not be null");
		Preconditions.checkNotNull(connection, "connection must not be null");
		session = new FtpSession(uri, connection);
		
	}
	
	public static FtpFilesystem open(URI site, FtpConnection connection) throws IOException {
		return openAt(site, connection, null);
	}
	
	public static FtpFilesystem openAt(URI site, FtpConnection connection, String rootPath) {
		
		FtpFilesystem fs = new FtpFilesystem(site, connection);
		
		fs.setName(rootPath == null ? fs.getRootPath() : rootPath);
		fs.addMetaDataProvider(new FtpMetadataResolver());
		return fs;
	}
	
	public FtpSession getSession() {
		return session;
	}
	public String getRootPath() {
		return this.session.rootPath;
	}

	@Override
	public StorageHandler getHandler() {
		return getSession();
	}
	
	/**
	 * Holds the connection's client and the site's URI path; it never opens or closes the client
	 * itself.
	 */
	static class FtpSession implements StorageHandler {
		
		private final FTPClient client;
		private final String rootPath;
		
		FtpSession(URI site, FtpConnection connection) {
			this.client = connection.getClient();
			this.rootPath = site.getPath();
		}
		public FTPClient getClient() {
			return client;
		}

		@Override
		public boolean exists(Path2 toTest) {
			// A path with no parent, such as the root, is reported as existing without contacting
			// the server.
			Path2 parent = toTest.getParent();
			if (parent != null) {
				String[] names = null;
				try {
					names = client.listNames(parent.toString());
				}
				catch (IOException e) {
					log.warn("Failed to list names of path {}", toTest, e);
				}
				// A failed or null listing counts as missing. Only final name segments are
				// compared, so /a/b.txt matches a listed entry given as b.txt or as /a/b.txt.
				return names != null && Arrays.stream(names).map(s -> Path2.of(s)).anyMatch(childPath -> childPath.getFileName().equals(toTest.getFileName()));
			}
			else {
				return true;
			}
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
		public CloseableIterable<Path2> list2(Path2 path) {
			// Null entries are dropped and each child name is resolved against path. The list is
			// built once, so the returned iterable can be iterated more than once.
			return this.listFiles(path).stream().filter(Objects::nonNull).map(f -> path.resolve(f.getName())).toList()::iterator;
		}
		
		@SneakyThrows
		private List<FTPFile> listFiles(Path2 path) {
			FTPFile result[];
			
			String _path = path.toString();
			if (_path.contains(" ")) {
				// paths containing spaces are listed from within the working directory
				if (!client.changeWorkingDirectory(_path)) {
					throw new IOException("Failed to change working directory to " + _path);
				}
				// The listing is relative, so it depends on the directory just entered, and the
				// client stays in that directory afterwards.
				result = client.listFiles();
			}
			else {
				result = client.listFiles(path.toString());
			}
			return Arrays.asList(result);
		}

		@Override
		@SneakyThrows
		public void createDirectories(Path2 path) {
			// Starting at / makes every segment relative to the root, whatever earlier calls left
			// as the working directory. For example, a/b/c enters or creates a, then b, then c,
			// and leaves the client in c.
			if (!client.changeWorkingDirectory("/")) {
				throw new IOException("Failed to change working directory to root");
			}
			for (String pathElement : path) {
				// An existing segment is simply entered. Only when entering fails is the segment
				// created and then entered.
				if (!client.changeWorkingDirectory(pathElement)) {
					if (!client.makeDirectory(pathElement)) {
						throw new IOException("Failed to create path segment " + pathElement);
					}
					if (!client.changeWorkingDirectory(pathElement)) {
						throw new IOException("Failed to change working directory to path segment " + pathElement);
					}
				}
			}
		}

		@Override
		public void deleteFile(Path2 path) {
			
		}

		@Override
		@SneakyThrows
		public boolean isDirectory(Path2 path) {
			// A path counts as a directory when the client can enter it, and as a side effect the
			// working directory moves there.
			return client.changeWorkingDirectory(path.toString());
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
