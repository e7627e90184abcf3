/*
 * Backs a Volume with a local directory: each FsPath becomes new File(baseDir, path), is checked
 * against the canonical base directory by ensureInsideVolume, and the operation then runs as a
 * java.io.File or java.nio.file call. The open factories build a volume, default its name to the
 * directory name and attach a FileMetadataProvider. createFolder, createFile, delete, truncate and
 * openOutputStream call checkWritable first. Checked IOExceptions escape unchecked through
 * SneakyThrows. Directory listings are lazy and keep a DirectoryStream open until the returned
 * Listing is closed, and the static streamFactory can wrap read channels for every instance.
 */
package de.lanteno.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.base.NamePredicates;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.Folder;
import de.lanteno.content.FsIoException;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.volume.cache.AbstractEntry;
import de.lanteno.volume.cache.AbstractVolume;
import de.lanteno.logging.LogFormatter;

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
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes part of the local file system as a {@link Volume}.
 *
 */
public class FileVolume extends AbstractVolume {

  /** Wraps the channels that file volumes open for reading, when set. */
  private static Function<FsPath, ChannelDecorator> streamFactory;

  /**
   * The field is static, so the factory applies to every FileVolume; openReadChannel reads it on
   * each call, so a change affects only channels opened afterwards.
   */
  public static void setStreamFactory(Function<FsPath, ChannelDecorator> streamFactory) {
    FileVolume.streamFactory = streamFactory;
  }

  private Logger log = LoggerFactory.getLogger(getClass().getName());

  /** the base directory of this volume */
  protected final File baseDir;

  private final Path rootPath;


  @SneakyThrows
  protected FileVolume(final File baseDir, final boolean readOnly) {
    super(readOnly);
    Preconditions.checkNotNull(baseDir, "baseDir must not be null");
    // A missing path passes this test, so the base directory need not exist yet; only an existing
    // regular file is refused.
    if (baseDir.isFile()) {
      throw new IllegalArgumentException(baseDir.getAbsolutePath() + " already exists as a file");
    }
    // The canonical form resolves symlinks and '..' once, so containment checks compare against a
    // fixed absolute root; getCanonicalFile may throw IOException, which is rethrown unchecked.
    this.baseDir = baseDir.getCanonicalFile();
    // rootPath is the canonical baseDir, the same form getFile builds its files from.
    this.rootPath = this.baseDir.toPath();
  }


  public static FileVolume open(final File baseDir) {
    return open(baseDir, false);
  }


  public static FileVolume open(final File baseDir, final boolean readOnly) {
    return open(baseDir, null, readOnly);
  }


  public static FileVolume open(final File baseDir, final String name) {
    return open(baseDir, name, false);
  }


  public static FileVolume open(final File baseDir, final String name, final boolean readOnly) {
    FileVolume fv = new FileVolume(baseDir, readOnly);
    // The default name is getName of the File as passed, e.g. photos for data/photos.
    fv.setName(name == null ? baseDir.getName() : name);
    fv.addMetaDataProvider(new FileMetadataProvider());
    return fv;
  }


  /**
   * Converts a platform path to slash form with a leading slash, e.g. a\b on Windows becomes /a/b.
   */
  private static String normalizePath(final String path) {
    String s = path;
    if (File.separatorChar != '/') {
      s = s.replace(File.separatorChar, '/');
    }
    if (!s.startsWith("/")) {
      s = "/" + s;
    }
    return s;
  }


  /**
   * checks if this file path is inside the volume.
   */
  private boolean isInsideVolume(final File resource) {
    log.trace("isInsideVolume {}", resource);
    if (resource == null) {
      return false;
    }
    // normalize removes '.' and '..', so base/../other counts as outside; Path.startsWith compares
    // whole name elements, so /data2 is not inside /data.
    final Path normalized = resource.getAbsoluteFile().toPath().normalize();
    return normalized.startsWith(baseDir.toPath());
  }


  protected void ensureInsideVolume(final File resource) {
    // Every path operation below calls this before touching disk, so a path that escapes the
    // volume fails with IllegalArgumentException instead of reaching the file system.
    if (!isInsideVolume(resource)) {
      throw new IllegalArgumentException(resource.getAbsolutePath() + " is outside volume with root at " + baseDir.getAbsolutePath());
    }
  }


  /**
   * Returns the canonical base directory, not the File handed to open.
   */
  public File getBaseDir() {
    return baseDir;
  }


  /**
   * These three methods turn a File into an FsPath relative to rootPath and resolve it from the
   * volume root.
   */
  public Folder getFolder(File file) {
    return getRoot().resolveFolderPath(toFsPath(file));
  }

  public RegularFile getRegularFile(File file) {
    return getRoot().resolveFile(toFsPath(file));
  }

  public FsNode getItem(final File file) {
    return getRoot().resolveEntry(toFsPath(file));
  }

  private FsPath toFsPath(final File file) {
    log.trace("resolve {}", file);
    final Path relFilePath;
    try {
      // relativize throws when the file lies on another root, such as another drive; null is
      // returned then.
      relFilePath = rootPath.relativize(file.getAbsoluteFile().toPath());
    } catch (IllegalArgumentException ex) {
      // other root
      return null;
    }
    if (relFilePath.getNameCount() == 0) {
      return FsPath.ROOT;
    } else {
      // Splits the relative path on the platform separator, so a/b becomes the two names a and b.
      return FsPath.of(relFilePath.toString().split(Pattern.quote(File.separator)));
    }
  }


  @SneakyThrows
  @Override public void createFolder(final FsPath path) {
    log.trace("Creating folder {}", path);
    checkWritable();
    // ROOT maps to baseDir itself, so the root folder can be created when the base directory is
    // missing.
    final File fsFile = FsPath.ROOT.equals(path) ? baseDir : new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    if (fsFile.exists()) {
      throw new FsIoException(String.format("Folder '%S' already exists", path));
    }
    // Missing parents are made first so that mkdir only creates the last level; mkdir returning
    // false becomes an IOException.
    fsFile.getParentFile().mkdirs();
    if (!fsFile.mkdir()) {
      throw new IOException("Could not create folder " + path);
    }
  }


  @SneakyThrows
  @Override public void createFile(final FsPath path) {
    log.trace("Creating item {}", path);
    checkWritable();
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    if (fsFile.exists()) {
      throw new FsIoException(String.format("Item '%S' already exists", path));
    }
    fsFile.getParentFile().mkdirs();
    // createNewFile also returns false if another process created the file after the exists check.
    if (!fsFile.createNewFile()) {
      throw new IOException(String.format("'%s' already exists", path));
    }
  }


  @SneakyThrows
  @Override public void delete(final FsPath path) {
    log.trace("Deleting item {}", path);
    checkWritable();
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    // File.delete removes only files and empty directories; otherwise it returns false and an
    // IOException follows.
    if (!fsFile.delete()) {
      throw new IOException("item could not be deleted " + path);
    }
  }


  @SneakyThrows
  @Override protected void moveTo(final FsPath src, final FsNode dest, final MoveOption... options) {
    log.trace("Moving resource {} -> {}", src, dest);
    // Nothing is moved when belongsTo(src, dest) holds.
    if (belongsTo(src, dest)) {
      return;
    }

    final Volume destVolume = dest.getFileSystem();
    // The target must be a writable FileVolume, because the move is a File.renameTo between two
    // local files.
    if (destVolume.isReadOnly()) {
      throw new IOException("target volume can not be written to");
    } else if (!(destVolume instanceof FileVolume)) {
      throw new IOException(src + " cannot be moved to " + dest.getPath());
    }
    final FileVolume destFileSystem = (FileVolume) dest.getFileSystem();

    final File fsSrc = new File(baseDir, src.toString());
    ensureInsideVolume(fsSrc);
    if (!fsSrc.exists()) {
      throw new IOException("Cannot move non-existing file '" + fsSrc.getAbsolutePath() + "'");
    }

    File fsDest = new File(destFileSystem.baseDir, dest.getPath().toString());
    destFileSystem.ensureInsideVolume(fsDest);

    // Creates the destination's parent through the node API when it is missing, so renameTo has a
    // directory to land in.
    if (!dest.getParent().exists()) {
      dest.getParent().create();
    }
    final List list = Arrays.asList(options);
    if (fsDest.exists()) {
      // With REPLACE_EXISTING the old target is deleted first, unless it is the same canonical
      // file as the source, where deleting would remove the source itself.
      if (list.contains(MoveOption.REPLACE_EXISTING)) {
        if (!fsSrc.getCanonicalPath().equals(fsDest.getCanonicalPath())) {
          fsDest.delete();
        }
      } else {
        throw new IOException("cannot move '" + fsSrc.getAbsolutePath() + "' over existing file '" + fsDest.getAbsolutePath() + "'");
      }
    }
    // ATOMIC_MOVE only logs a warning; the move still goes through renameTo.
    if (list.contains(MoveOption.ATOMIC_MOVE)) {
      log.warn("moving '" + fsSrc.getAbsolutePath() + "' to '" + fsDest.getAbsolutePath() + "' might not be atomic");
    }
    if (!fsSrc.renameTo(fsDest)) {
      throw new IOException(fsSrc.getAbsolutePath() + " cannot be moved to " + dest.getPath());
    }
  }


  @SneakyThrows
  @Override public void truncate(final FsPath path) {
    log.trace("Deleting folder {}", path);
    // Removes the entry at path with File.delete, just as delete does, and fails with IOException
    // when that returns false.
    checkWritable();
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    if (!fsFile.delete()) {
      throw new IOException("folder could not be deleted " + path);
    }
  }


  @Override public boolean exists(final FsPath path) {
    log.trace("Checking existence of {}", path);
    final File fsFile = new File(baseDir, path.toString());
    // The containment check throws for paths outside the volume instead of reporting false.
    ensureInsideVolume(fsFile);
    return fsFile.exists();
  }


  @Override protected boolean isExecutable(final FsPath path) {
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return fsFile.canExecute();
  }


  @Override protected boolean isHidden(final FsPath path) {
    log.trace("Checking hidden status of {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return fsFile.isHidden();
  }


  @Override protected boolean isReadable(final FsPath path) {
    log.trace("Checking readability of {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return fsFile.canRead();
  }


  @Override protected boolean isWritable(final FsPath path) {
    log.trace("Checking writability of {}", path);
    // A read-only volume answers false before the path is even resolved.
    if (isReadOnly()) {
      return false;
    }
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return FileUtils.isWritable(fsFile);
  }


  @SneakyThrows
  @Override public InputStream openInputStream(final FsPath path) {
    log.trace("Getting input stream for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    // A missing or unreadable file raises FileNotFoundException, rethrown unchecked.
    return new FileInputStream(fsFile);
  }


  @Override public OutputStream openOutputStream(final FsPath path, final WriteOption... options) {
    log.trace("Getting output stream for {}", path);
    checkWritable();
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    // The guard avoids building the option list and message string when debug logging is off.
    if (log.isDebugEnabled()) {
      log.debug("getting output stream for " + fsFile + ", " + Arrays.asList(options));
    }

    return FileUtils.toContent(fsFile).openOutputStream(options);
  }


  @Override protected ReadableByteChannel openReadChannel(final FsPath path) {
    log.trace("Getting input channel for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    final ReadableByteChannel channel = FileUtils.toContent(fsFile).openReadChannel();
    // When a factory is set, its decorator for this path wraps the raw channel; the cast requires
    // that decorator to return a ReadableByteChannel.
    return streamFactory != null ? (ReadableByteChannel) streamFactory.apply(path).apply(channel) : channel;
  }


  @Override protected WritableByteChannel openWriteChannel(final FsPath path, final WriteOption... options) {
    log.trace("Getting output channel for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return FileUtils.toContent(fsFile).openWriteChannel(options);
  }


  @Override public boolean isFolder(final FsPath path) {
    log.trace("Checking isFolder for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return fsFile.isDirectory();
  }


  @Override public boolean isFile(final FsPath path) {
    log.trace("Checking isItem for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    return fsFile.isFile();
  }


  @SneakyThrows
  @Override
  protected Listing<FsNode> listChildren(final FsPath startFolder, final Predicate<? super FsNode> entryFilter) {
    log.trace("Listing files for {}", startFolder);
    final File fsFolder = new File(baseDir, startFolder.toString());
    ensureInsideVolume(fsFolder);
    final DirectoryStream<Path> rwDirStream;
    // AccessDeniedException is a subclass of FileSystemException, so it must be caught first; both
    // yield an empty listing, logged at debug for denied access and at warn otherwise.
    try {
      rwDirStream = Files.newDirectoryStream(fsFolder.toPath());
    } catch (AccessDeniedException ex) {
      log.debug("list() call failed, reason: '{}', path: '{}'", ex.getClass().getSimpleName(),
              LogFormatter.describe((Object) fsFolder.toPath()));
      return Collections::emptyIterator;
    } catch (FileSystemException ex) {
      log.warn("list() call failed, reason: '{}', path: '{}'", ex.getClass().getSimpleName(),
              LogFormatter.describe((Object) fsFolder.toPath()));
      return Collections::emptyIterator;
    }
    // Iterables.transform is lazy, so each directory entry becomes an AbstractEntry only when
    // iterated. Paths are made relative by cutting off the base path's length and leading
    // separators, e.g. base /data and entry /data/a/b.txt give a/b.txt, with parts a and b.txt.
    final Iterable<FsNode> rwEntries = Iterables.transform(rwDirStream, path -> {
      if (path == null) {
        return null;
      }
      final String absPath = path.toAbsolutePath().toString();
      final String relPath = absPath.substring(baseDir.getAbsolutePath().length())
              .replaceAll("^" + Pattern.quote(File.separator) + "+", "");
      final String[] parts = relPath.split(Pattern.quote(File.separator));
      return new AbstractEntry(FileVolume.this, FsPath.resolve(FsPath.ROOT, parts));
    });
    // The directory stream stays open; the caller must close the returned listing to release it.
    return new FilteredDirectoryListing(FileVolume.this, rwDirStream, rwEntries, entryFilter);
  }


  @Override protected URI buildUri(final FsPath path) {
    log.trace("Getting URI for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    // Produces a file: URI for the resolved path.
    return fsFile.toURI();
  }


  public File getFile(final FsNode resource) {
    log.trace("Getting file for {}", resource);
    Preconditions.checkNotNull(resource);
    // Only nodes whose file system equals this volume are accepted.
    Preconditions.checkArgument(this.equals(resource.getFileSystem()), "resource " + resource + " does not belong to this volume " + this);
    String path = resource.getPath().toString();
    // The path string / maps to baseDir itself; any other path is resolved below it.
    return "/".equals(path) ? baseDir : new File(baseDir, path);
  }


  @Override public String toString() {
    return "[FileVolume(Basepath:" + baseDir + "]";
  }


  @Override protected URL toUrl(final FsPath path, final String... protocols) {
    log.trace("Getting URL for {}", path);
    final File fsFile = new File(baseDir, path.toString());
    ensureInsideVolume(fsFile);
    // An empty protocol list accepts any protocol; otherwise file must be among the requested
    // protocols, or null is returned, because only file URLs can be produced here.
    if (protocols.length != 0 &&
            !ArrayUtils.anyMatch(protocols, NamePredicates.equalTo("file"))) {
      return null;
    }
    try {
      return fsFile.toURI().toURL();
    } catch (MalformedURLException ex) {
      // A URI from File.toURI carries the file scheme, so conversion is not expected to fail; the
      // checked exception is wrapped instead of being declared.
      throw new IllegalStateException("invalid file URI", ex);
    }
  }
}
