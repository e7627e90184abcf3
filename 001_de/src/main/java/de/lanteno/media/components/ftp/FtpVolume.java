/*
 * Presents a directory tree on an FTP server as a volume by sending path queries through one
 * commons-net FTPClient taken from the session. Listed entries become AbstractEntry nodes, whose
 * metadata comes from the FtpMetadataProvider that open registers. Several operations change the
 * client's working directory as a side effect. Because every call shares that client state,
 * operations that leave the directory changed can affect later ones.
 */
package de.lanteno.media.components.ftp;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.media.components.ftp2.FtpSession;
import de.lanteno.media.components.resource.StubResource;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.volume.cache.AbstractEntry;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpVolume extends StubResource {

	private final static Logger LOGGER = LoggerFactory.getLogger(FtpVolume.class);

	private final URI uri;
	private final FtpSession connection;
	private final FTPClient client;
	private final String path;

	protected FtpVolume(URI uri, FtpSession connection, boolean readonly) {
		super(readonly);
		Preconditions.checkNotNull(uri, "uri must not be null");
		Preconditions.checkNotNull(connection, "connection must not be null");
		this.uri = uri;
		this.connection = connection;
		this.client = connection.getClient();
		this.path = uri.getPath();
	}

	public static FtpVolume open(URI uri, FtpSession connection) {
		return open(uri, connection, false);
	}

	public static FtpVolume open(URI uri, FtpSession connection, boolean readonly) {
		return open(uri, connection, null, readonly);
	}

	public static FtpVolume open(URI uri, FtpSession connection, String name) {
		return open(uri, connection, name, false);
	}

	public static FtpVolume open(URI uri, FtpSession connection, String name, boolean readonly) {
		FtpVolume ftpVolume = new FtpVolume(uri, connection, readonly);
		// Without an explicit name, the volume is named after the URI path.
		ftpVolume.setName(name != null ? name : ftpVolume.getPath());
		ftpVolume.addMetaDataProvider(new FtpMetadataProvider());
		return ftpVolume;
	}

	public String getPath() {
		return path;
	}

	@Override
	protected boolean exists(FsPath path) {
		FsPath parent = path.getParent();
		String[] names;
		if (parent != null) {
			names = null;
			try {
				// A listing failure is logged and then treated as non-existence.
				names = client.listNames(parent.toString());
			} catch (IOException e) {
				LOGGER.warn("Failed to list names of path {}",path, e);
			}
			// Only final segments are compared. For example, a listing of /a that returns either
			// "/a/b" or "b" matches the path /a/b.
			return names != null && Arrays.asList(names).stream().map(s -> FsPath.of(s)).anyMatch(p -> p.getFileName().equals(path.getFileName()));
		}

		// A path without a parent, the root, is always reported as existing.
		return true;
	}

	@Override
	protected boolean isExecutable(FsPath path) {
		return true;
	}

	@Override
	protected Listing<FsNode> listChildren(FsPath path, Predicate<? super FsNode> filter) {
		// commons-net may put null entries into the array for lines it cannot parse, so these are
		// dropped before nodes are built.
		final List<FsNode> children = listFtpFiles(path).stream()
					.filter(fsNode -> fsNode != null)
					.map(f -> new AbstractEntry(this, path.resolve(f.getName())))
					.filter(filter::apply)
					.collect(Collectors.toList());
		return () -> children.iterator();
	}

	@SneakyThrows
	private List<FTPFile> listFtpFiles(FsPath path) {

		FTPFile[] ftpFiles = null;
		String p = path.toString();
		// Paths containing spaces are listed by first changing into them, which leaves the
		// client's working directory at that path.
		if (p.contains(" ")) {
			if (!client.changeWorkingDirectory(p)) {
				throw new IOException("Failed to change working directory to "+p);
			}
			ftpFiles = client.listFiles();
		}
		else {
			ftpFiles = client.listFiles(path.toString());
		}
		return Arrays.asList(ftpFiles);
	}

	@Override
	@SneakyThrows
	protected void createFolder(FsPath path) {
		// Starting from "/" makes every segment resolve from the root. Each existing segment is
		// entered, and each missing one is created and then entered.
		if (!client.changeWorkingDirectory("/")) {
			throw new IOException("Failed to change working directory to root");
		}
		for (String p : path) {
			if (!client.changeWorkingDirectory(p)) {
				if (!client.makeDirectory(p)) {
					throw new IOException("Failed to create path segment "+p);
				}
				else {
					if (!client.changeWorkingDirectory(p)) {
						throw new IOException("Failed to change working directory to path segment "+p);
					}
				}
			}
		}
	}

	@Override
	@SneakyThrows
	protected boolean isFolder(FsPath path) {
		// A folder is detected by whether changing into it succeeds, so a successful check also
		// moves the working directory.
		return client.changeWorkingDirectory(path.toString());
	}

	public FTPClient getClient() {
		return client;
	}
}
