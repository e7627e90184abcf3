/*
 * A Volume backed by one directory on the local disk. Each FsPath is mapped to a java.io.File by
 * appending it to basePath, the canonical base directory rewritten with forward slashes and a
 * leading slash. Most operations then use checkWithinVolume to confirm that the resulting absolute
 * path still starts with that base. The create, delete and outputStream methods call checkWritable
 * from the parent class first. The open factories set the name and register a FileMetadataProvider
 * so metadata can be resolved for the volume's nodes.
 */
package de.lanteno.files;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.base.PredicateFactory;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.CopyOption;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.ResourceAlreadyExistsException;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.storage.watch.AbstractVolume;
import de.lanteno.storage.watch.EntryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileVolume extends AbstractVolume {

	// ~ Instance fields
	// ----------------------------------------------------------------------------------------------------------------------------------------

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Made canonical and normalized once in the constructor. checkWithinVolume and list rely on
	 * this exact form for their string prefix checks and substring cuts.
	 */
	protected final String basePath;

	// ~ Constructors
	// ----------------------------------------------------------------------------------------------------------------------------------------

	@SneakyThrows
	protected FileVolume(File baseDir, boolean readOnly) {
		super(readOnly);
		Preconditions.checkNotNull(baseDir, "baseDir must not be null");
		// An existing plain file cannot be a base, but a missing directory is allowed, since
		// getCanonicalPath still resolves it.
		if (baseDir.isFile())
			throw new IllegalArgumentException(baseDir.getAbsolutePath()
					+ " already exists as a file");
		this.basePath = normalizePath(baseDir.getCanonicalPath());
	}

	public static Volume open(File baseDir) {
		return open(baseDir, false);
	}

	public static Volume open(File baseDir, boolean readOnly) {
		return open(baseDir, null, readOnly);
	}

	public static Volume open(File baseDir, String name) {
		return open(baseDir, name, false);
	}

	public static Volume open(File baseDir, String name, boolean readOnly) {
		FileVolume volume = new FileVolume(baseDir, readOnly);
		// Without an explicit name, the base directory's last segment is used, for example "docs"
		// for /home/u/docs.
		volume.setName(name != null ? name : baseDir.getName());
		volume.addResolver(new FileMetadataProvider());
		return volume;
	}

	// ~ Methods
	// //////////////////////////////////////////////////////////////////////////////////////////
	// ~ Concrete implementation
	// //////////////////////////////////////////////////////////////////////////////////////////

	private static String normalizePath(String string) {
		String strPath = string;
		// On Windows, C:\Users becomes /C:/Users: separators turn into '/' and a leading slash is
		// added, so the base and every checked path share one form.
		if (File.separatorChar != '/')
			strPath = strPath.replace(File.separatorChar, '/');
		if (!strPath.startsWith("/"))
			strPath = "/" + strPath;
		return strPath;
	}

	protected void checkWithinVolume(String string) {
		// A prefix test on the normalized string. With base /data/vol, /data/vol/a passes and
		// /data/other throws IllegalArgumentException.
		if (!normalizePath(string).startsWith(basePath))
			throw new IllegalArgumentException(string + " is outside volume");
	}

	// ~ Methods: Utility methods
	// ////////////////////////////////////////////////////////////////

	public File getBaseDir() {
		return new File(basePath);
	}

	public RegularFile resourceFor(File file) throws IOException {
		// Both sides are parsed as FsPath so the comparison works on segments. For base /data/vol
		// and file /data/vol/a/b, the segments after the base's segment count form a/b, which is
		// resolved from root. A file outside the base gives null.
		final FsPath p = FsPath.parse(normalizePath(file.getCanonicalPath()));
		final FsPath base = FsPath.parse(basePath);
		if (base.equals(p)) {
			return root();
		}
		if (!base.isAncestorOf(p))
			return null;
		final FsPath rest = p.subpath(base.segmentCount(),
				p.segmentCount());
		if (rest == null)
			return null;
		return root().resolve(rest);
	}

	// ~ Methods: Tree
	// ////////////////////////////////////////////////////////////////

	@SneakyThrows
	@Override
	public void createFolder(FsPath path) {
		checkWritable();
		final File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		if (item.exists())
			throw new ResourceAlreadyExistsException(String.format(
					"Folder '%S' already exists", path));
		// Missing parents are created first so that mkdir can succeed. A false result from mkdir
		// becomes an IOException thrown via @SneakyThrows.
		item.getParentFile().mkdirs();
		boolean success = item.mkdir();
		if (!success)
			throw new IOException("Could not create folder " + path);
	}

	@SneakyThrows
	@Override
	public void createItem(FsPath path) {
		logger.trace("Creating item {}", path);
		checkWritable();
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		if (item.exists())
			throw new ResourceAlreadyExistsException(String.format(
					"Item '%S' already exists", path));
		item.getParentFile().mkdirs();
		// createNewFile returns false when the file appeared after the exists check, and that case
		// is reported as an IOException.
		if (!item.createNewFile())
			throw new IOException(String.format(
					"'%s' already exists", path));
	}

	@SneakyThrows
	@Override
	public void deleteItem(FsPath path) {
		logger.trace("Deleting item {}", path);
		checkWritable();
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		// delete() reports failure only as a boolean, so failure is turned into an IOException.
		if (!item.delete())
			throw new IOException("item could not be deleted " + path);
	}

	// ~ Methods: Moving
	// ///////////////////////////////////////////////////////////////

	@SneakyThrows
	@Override
	protected void move(FsPath sourcePath,
			RegularFile target, CopyOption... copyOptions) {

		logger.trace("Moving resource {} -> {}", sourcePath, target);

		// The checks run in order. A no-op move returns before any I/O. Then the target volume
		// must be writable and a FileVolume, then the source must exist, and only then is the
		// target's parent created.
		if (isNoOpMove(sourcePath, target))
			return;

		final Volume targetVolume = target.volume();

		if (targetVolume.isReadOnly()) {
			throw new IOException("target volume can not be written to");
		}

		if (!(targetVolume instanceof FileVolume)) {
			throw new IOException(sourcePath
					+ " cannot be moved to " + target.path());
		}

		FileVolume targetFileVolume = (FileVolume) target.volume();

		File sourceFile = new File(basePath, sourcePath.toString());
		if (!sourceFile.exists())
			throw new IOException("Cannot move non-existing file '"
					+ sourceFile.getAbsolutePath() + "'");

		File targetFile = new File(targetFileVolume.basePath, target
				.path().toString());
		// Creating the parent through the content model lets renameTo land in an existing
		// directory.
		if (!target.parent().exists())
			target.parent().create();

		List<CopyOption> optionList = Arrays.asList(copyOptions);

		if (targetFile.exists()) {
			if (!optionList.contains(CopyOption.REPLACE_EXISTING))
				throw new IOException("cannot move '"
						+ sourceFile.getAbsolutePath() + "' over existing file '"
						+ targetFile.getAbsolutePath() + "'");
			// An existing target is deleted before renaming only if it is a different file. When
			// both canonical paths match, deleting would remove the source itself.
			if (!sourceFile.getCanonicalPath().equals(targetFile.getCanonicalPath()))
				targetFile.delete();
		}

		if (optionList.contains(CopyOption.ATOMIC_MOVE)) {
			// renameTo gives no atomicity guarantee, so ATOMIC_MOVE only produces a warning and
			// the move proceeds the same way.
			logger.warn("moving '" + sourceFile.getAbsolutePath() + "' to '"
					+ targetFile.getAbsolutePath()
					+ "' might not be atomic");
		}
		final boolean success = sourceFile.renameTo(targetFile);
		if (!success)
			throw new IOException(sourceFile.getAbsolutePath()
					+ " cannot be moved to " + target.path());
	}

	// ~ Methods: Deletion
	// ///////////////////////////////////////////////////////////

	@SneakyThrows
	@Override
	public void deleteFolder(FsPath path) {
		logger.trace("Deleting folder {}", path);
		checkWritable();
		File item = new File(basePath, path.toString());
		// File.delete removes only an empty directory, so a folder that still has children fails
		// here with an IOException.
		if (!item.delete())
			throw new IOException("folder could not be deleted "
					+ path);
	}

	// ~ Methods: Info
	// /////////////////////////////////////////////////////////////

	@Override
	public boolean exists(FsPath sourcePath) {
		logger.trace("Checking existence of {}", sourcePath);
		File item = new File(basePath, sourcePath.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.exists();
	}

	@Override
	protected boolean isHidden(FsPath path) {
		logger.trace("Checking hidden status of {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.isHidden();
	}

	@Override
	protected boolean isReadable(FsPath path) {
		logger.trace("Checking readability of {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.canRead();
	}

	@Override
	protected boolean isWritable(FsPath path) {
		logger.trace("Checking writability of {}", path);
		// A read-only volume reports false before touching the disk, whatever the file permissions
		// say.
		if (isReadOnly())
			return false;
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.canWrite();
	}

	// ~ Methods: Content streams
	// //////////////////////////////////////////////////////

	@SneakyThrows
	@Override
	public InputStream inputStream(FsPath sourcePath) {
		logger.trace("Getting input stream for {}", sourcePath);
		File item = new File(basePath, sourcePath.toString());
		checkWithinVolume(item.getAbsolutePath());
		// FileInputStream throws FileNotFoundException for a missing or unreadable file, which is
		// passed on unchecked by @SneakyThrows.
		return new FileInputStream(item);
	}

	@Override
	public OutputStream outputStream(FsPath targetPath, WriteOption... writeOptions) {
		logger.trace("Getting output stream for {}", targetPath);
		checkWritable();
		File item = new File(basePath, targetPath.toString());
		checkWithinVolume(item.getAbsolutePath());
		if (logger.isDebugEnabled()) {
			logger.debug("getting output stream for " + item + ", "
					+ Arrays.asList(writeOptions));
		}
		// Output goes through a FileContent for the same file, to which the write options are
		// passed.
		return FileUtils.contentOf(item).outputStream(writeOptions);
	}

	@Override
	protected ReadableByteChannel inputChannel(FsPath sourcePath) {
		logger.trace("Getting input channel for {}", sourcePath);
		File item = new File(basePath, sourcePath.toString());
		checkWithinVolume(item.getAbsolutePath());
		return FileUtils.contentOf(item).inputChannel();
	}

	@Override
	protected WritableByteChannel outputChannel(FsPath targetPath,
			WriteOption... writeOptions) {
		logger.trace("Getting output channel for {}", targetPath);
		File item = new File(basePath, targetPath.toString());
		checkWithinVolume(item.getAbsolutePath());
		return FileUtils.contentOf(item).outputChannel(writeOptions);
	}

	// ~ Methods: Listing
	// //////////////////////////////////////////////////////////////

	@Override
	public boolean isFolder(FsPath path) {
		logger.trace("Checking isFolder for {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.isDirectory();
	}

	@Override
	public Iterable<Pair<FsPath, EntryType>> list(FsPath path) {
		logger.trace("Listing files for {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		// listFiles returns null for a non-directory, a missing path or an I/O error, and all of
		// these give an empty listing.
		File[] list = item.listFiles();
		if (list == null)
			return Collections.emptyList();
		List<Pair<FsPath, EntryType>> res = new ArrayList<Pair<FsPath, EntryType>>();
		for (File child : list) {
			String str = normalizePath(child.getAbsolutePath());
			str = str.substring(basePath.length());
			res.add(Pair.of(FsPath.join("/",
					str), child.isFile() ? EntryType.ITEM : EntryType.FOLDER));
		}
		return res;
	}

	// ~ Methods: Resource Resolving
	// ///////////////////////////////////////////////////////

	@Override
	protected URI uri(FsPath path) {
		logger.trace("Getting URI for {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		return item.toURI();
	}

	public File fileFor(RegularFile re) {
		Preconditions.checkNotNull(re);
		Preconditions.checkArgument(
				this.equals(re.volume()),
				"resource " + re + " does not belong to this volume "
						+ this);
		final String pathStr = re.path().toString();
		// The root path "/" maps to the base directory itself, and any other path is placed under
		// it.
		if ("/".equals(pathStr))
			return new File(basePath);
		else
			return new File(basePath, pathStr);
	}

	// ~ Methods: Object <Inherited>
	// ////////////////////////////////////////////////////////

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[FileVolume(Basepath:");
		builder.append(basePath);
		builder.append("]");
		return builder.toString();
	}

	@Override
	protected URL url(FsPath path,
			String... resolvingWith) {
		logger.trace("Getting URL for {}", path);
		File item = new File(basePath, path.toString());
		checkWithinVolume(item.getAbsolutePath());
		// A URL is produced when no resolver names are given or any of them ends with "file".
		// Otherwise null is returned, meaning this volume gives no URL for that request.
		if (resolvingWith.length == 0
				|| ArrayUtils.anyMatch(resolvingWith, PredicateFactory.stringEndsWith("file"))) {
			try {
				return item.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException("invalid file URI", e);
			}
		}
		return null;
	}

}
