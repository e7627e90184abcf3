/*
 * Gathers static helpers that turn java.io.File values into the content model's nodes, folders,
 * regular files and channel sources, and back again. It also holds name and path utilities
 * (extensions, free numbered names, ancestors, common prefix and suffix) and a backtracking
 * wildcard matcher. A File becomes a node by climbing to its topmost ancestor, opening a
 * FileVolume on it and asking that volume for the node. Content goes through FileSource, whose
 * write paths first run prepareWrite for the overwrite, mkdirs and atomic options. All FileSource
 * instances share one static listener list that hears when write handles open and close, and size,
 * dates and media type are read fresh through FileMetadataFactory on each query.
 */
package de.lanteno.file;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Predicates2;
import de.lanteno.base.TextUtils;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.OutputSink.OpenOption;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.Volume;
import de.lanteno.content.impl.MetaDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods to ease working with java.io.File.
 */
public final class FileHelper {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private FileHelper() {
    }

    /**
     * Returns the text after the last dot, but only if that dot lies after the last separator of
     * the default file system, so a dot in a folder name is ignored. On a "/" system, "a/b.txt"
     * gives "txt", "dir.d/file" gives null, and "file." gives an empty string.
     */
    public static String getExtension(String fileName) {
        Preconditions.checkNotNull(fileName, "file name must not ne null");
        // When the name has no separator this is -1, so any dot at index 0 or later passes the
        // check below.
        int idxSep = fileName.lastIndexOf(FileSystems.getDefault().getSeparator());
        int idxExt = fileName.lastIndexOf('.');
        if (idxExt != -1 && idxExt >= idxSep) {
            return fileName.substring(idxExt + 1);
        } else {
            return null;
        }
    }

    /**
     * Strips exactly one extension, as found by getExtension. "report.tar.gz" becomes
     * "report.tar", and a name without an extension comes back unchanged.
     */
    public static String removeExtension(String fileName) {
        Preconditions.checkNotNull(fileName, "file name must not ne null");
        String extension = getExtension(fileName);
        return extension == null ?  fileName : TextUtils.removeSuffix(fileName, "." + extension);
    }

    /**
     * Unlike asFolder and asItem, this demands that the file already exist. It then lets the
     * volume opened on the file's topmost ancestor pick the matching node type.
     */
    public static FsNode toResource(File file) throws FileNotFoundException {
        String absolutePath = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(String.format("%s does not exist", absolutePath));
        }
        return findRoot(file).getItem(file);
    }

    /**
     * A relative file is made absolute first, so it climbs to the root above the current working
     * directory. For "/home/u/x.txt" the loop stops at "/", and that root opens the volume.
     */
    private static FileVolume findRoot(File file) {
        // Walks up to the topmost ancestor of the absolute path. A file with no parent is itself
        // used as the volume root.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            // we have the root
            return FileVolume.open(file);
        } else {
            File ancestor = null;
            while ((ancestor = parent.getParentFile()) != null) {
                parent = ancestor;
            }
            return FileVolume.open(parent);
        }
    }

    /**
     * A missing path is accepted and passed to the volume. Only an existing non-directory is
     * rejected, with an IOException thrown unchecked through SneakyThrows.
     */
    @SneakyThrows
    public static Folder asFolder(File file) {
        if (file.exists() && !file.isDirectory()) {
            throw new IOException(String.format("[%s] is not a folder", file.getAbsolutePath()));
        }
        return findRoot(file).getFolder(file);
    }

    /**
     * Mirrors asFolder: a missing path is allowed, and an existing path that is not a regular file
     * (for example a directory) raises an IOException thrown unchecked.
     */
    @SneakyThrows
    public static RegularFile asItem(File file) {
        if (file.exists() && !file.isFile()) {
            throw new IOException(String.format("[%s] is not an item", file.getAbsolutePath()));
        }
        return findRoot(file).getRegularFile(file);
    }

    /**
     * The null decorator makes FileSource hand out raw file channels and streams without wrapping.
     */
    public static ChannelSource toContent(File file) {
        return toContent(file, (ChannelDecorator)null);
    }

    public static ChannelSource toContent(File file, ChannelDecorator filter) {
        return new FileSource(file, filter);
    }

    /**
     * Listeners are stored statically in FileSource, so one registration sees the write activity
     * of every source created by toContent.
     */
    public static void addListener(FileListener listener) {
        FileSource.addListener(listener);
    }

    public static void removeListener(FileListener listener) {
        FileSource.removeListener(listener);
    }

    /**
     * Probes names until one does not exist. If store itself is free it is returned and the
     * factory is never called. Otherwise the factory gets 0, 1, 2, and so on until it yields a
     * non-existing file. The loop has no upper bound.
     */
    public static File findAvailable(File store, Function<Integer, File> specificFactory) {
        File file = store;
        int num = 0;
        while (file.exists()) {
            file = specificFactory.apply(num++);
        }
        return file;
    }

    /**
     * With NumberedFileName, an existing "a.txt" is followed by "a (2).txt", then "a (3).txt", and
     * so on.
     */
    public static File nextAvailable(File existingFile) {
        return findAvailable(existingFile, new NumberedFileName(existingFile));
    }

    /**
     * With withNumber, probing starts at the "(2)" name even when the plain name is free. If "a
     * (2).txt" exists, the factory's first call yields that same name again and the next yields "a
     * (3).txt".
     */
    public static File resolveAvailable(File file, boolean withNumber) {
        NumberedFileName namer = new NumberedFileName(file);
        if (withNumber) {
            file = namer.numberedFile(0);
        }
        return findAvailable(file, namer);
    }

    /**
     * Only nodes whose volume is a FileVolume can be mapped back; any other volume raises
     * IllegalArgumentException.
     */
    public static File resourceToFile(FsNode resource) {
        Preconditions.checkNotNull(resource);
        Volume volume = resource.getFileSystem();
        if (volume instanceof FileVolume) {
            return ((FileVolume) volume).getFile(resource);
        }
        throw new IllegalArgumentException(
                "fromResource can only be called for items or folders which map to a file URI");
    }

    /**
     * An absolute file wins over root. A relative one is placed under root, and a null root leaves
     * the path relative, as java.io.File does for a null parent.
     */
    public static File resolve(File root, File file) {
        Preconditions.checkNotNull(file);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(root, file.toString());
    }

    /**
     * Relies on toUrl("file") giving null for anything that is not a file source. FileSource
     * yields a file: URL, which is then turned into a File via its URI.
     */
    public static File contentToFile(ChannelSource content) {
        Preconditions.checkNotNull(content);
        URL url = content.toUrl("file");
        if (url == null) {
            throw new IllegalArgumentException(
                    "fromContent can only be called for content which maps to a file URL");
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Error content " + content + " maps to URL " + url
                            + ", which is not a valid URI", e);
        }
    }

    public static Function<FsNode, File> resourceToFileFunction() {
        return new Function<FsNode, File>() {
            @Override
            public File apply(FsNode input) {
                return resourceToFile(input);
            }
        };
    }

    /**
     * MalformedURLException is checked, so it is rethrown as IllegalStateException to fit Guava's
     * Function signature.
     */
    public static Function<File, URL> fileToUrlFunction() {
        return new Function<File, URL>() {
            @Override
            public URL apply(File file) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public static Function<File, URI> fileToUriFunction() {
        return new Function<File, URI>() {
            @Override
            public URI apply(File file) {
                return file.toURI();
            }
        };
    }

    /**
     * Uses the absolute path, so relative files are resolved against the current working directory
     * at call time.
     */
    public static Function<File, String> fileToPathFunction() {
        return new Function<File, String>() {
            @Override
            public String apply(File file) {
                return file.getAbsolutePath();
            }
        };
    }

    /**
     * Replaces only the last extension, or appends one if none exists. "/a/b.txt" with "md" gives
     * "/a/b.md", and "b" gives "b.md" in the same directory.
     */
    public static File withExtension(File file, String ext) {
        return new File(file.getParent(), removeExtension(file.getName()) + "." + ext);
    }

    /**
     * Compares bare names with String's case-sensitive natural order and ignores the parent
     * directories.
     */
    public static Comparator<File> byNameComparator() {
        return Comparator.comparing(File::getName);
    }

    public static Function<File, String> fileNameFunction() {
        return new Function<File, String>() {
            @Override
            public String apply(File input) {
                return input.getName();
            }
        };
    }
    /**
     * Walks up to the nearest existing path and reports whether that one can be written. For
     * "/data/new/x.txt" where only "/data" exists, the answer comes from "/data". If no ancestor
     * exists, which can happen for a relative path whose first segment is absent, the result is
     * false.
     */
    public static boolean isWritable(File f) {
        File parent = f;
        while(parent != null) {
            if(parent.exists()) {
                return parent.canWrite();
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * The file itself is included, and the list is ordered from the top down. "/a/b" gives ["/",
     * "/a", "/a/b"]. A null filter means every level is kept. Paths are not made absolute, so
     * "a/b" yields only ["a", "a/b"].
     */
    public static List<File> getAncestors(File file, Predicate<File> fileFilter) {
        Preconditions.checkNotNull(file);
        if(fileFilter==null) {
            fileFilter= Predicates.alwaysTrue();
        }
        List<File> ancestors = new ArrayList<>();
        do {
            if(fileFilter.apply(file)) {
                // add at the beginning of the list
                ancestors.add(0, file);
            }
            file = file.getParentFile();
        } while(file != null);
        return ancestors;
    }

    public static List<File> getAllAncestors(File file) {
        return getAncestors(file, null);
    }

    /**
     * Checks if the file ancestor is an ancestor of file. If they are equal, false will be returned.
     * @param ancestor The candidate for being the parent of file.
     * @param child The child.
     * @return Returns true, if ancestor is a parent of child, otherwise false.
     * @throws IOException Thrown if IO exception occurred while working on the parameters.
     */
    @SneakyThrows
    public static boolean isAncestor(File ancestor, File child) {
        // Both paths are canonicalized first so that "..", "." and symbolic links do not hide or
        // fake a relationship.
        try {
            ancestor = ancestor.getCanonicalFile();
            child = child.getCanonicalFile();

            // The search starts at the child's parent, so equal files give false. Any IOException
            // is rethrown with both paths in its message.
            File parent = child.getParentFile();
            while(parent != null) {
                if(parent.equals(ancestor)) {
                    return true;
                }
                parent = parent.getParentFile();
            }
            return false;
        } catch(IOException e) {
          throw new IOException("Error checking if '"+ancestor.getAbsolutePath()+"' is ancestor of '"+child+"'", e);
        }
    }

    /**
     * Requires at least one content, since paths.get(0) throws on an empty list, and every content
     * must map to a file (see contentToFile). Index -1 compares roots before the names. For
     * "/x/y/a.txt" and "/x/z/b.txt", "/" and "x" match and "y" differs, giving "/x". A single
     * input yields its whole path, including the file name.
     */
    public static Optional<File> commonParent(Iterable<ChannelSource> contents) {
        Path common = null;
        List<Path> paths = new ArrayList<>();
        for(ChannelSource content : contents) {
            paths.add(contentToFile(content).toPath());
        }
        Path firstPath = paths.get(0);
        for(int i = -1; i < firstPath.getNameCount(); i++) {
            Path candidate = i==-1 ? firstPath.getRoot() : firstPath.getName(i);
            boolean isCommon = true;
            for(int j = 1; j < paths.size() && isCommon; j++) {
                Path current = paths.get(j);
                // A shorter path ends the common prefix. For i == -1 this test never fires, so
                // roots are always compared.
                if(current.getNameCount() <= i) {
                    isCommon = false;
                    break;
                }
                Path name = i==-1 ? current.getRoot() : current.getName(i);
                isCommon = name.equals(candidate);
            }
            if(isCommon) {
                if(common == null) {
                    common = candidate;
                } else {
                    // The prefix grows by appending, starting from the root when the first
                    // component was a root.
                    common = common.resolve(candidate);
                }
            } else {
                break;
            }
        }
        return Optional.ofNullable(common==null ? null : common.toFile());
    }

    /**
     * Works like commonParent but compares names from the end, and it never includes roots. For
     * "a/b/c.txt" and "x/b/c.txt" it gives "b/c.txt". If the last names differ the Optional is
     * empty, and an empty input makes get(0) throw.
     */
    public static Optional<Path> commonSuffix(Iterable<Path> paths) {
        Path common = null;
        List<Path> pathList = ImmutableList.copyOf(paths);
        Path firstPath = pathList.get(0);
        for(int i = 0; i < firstPath.getNameCount(); i++) {
            Path candidate = firstPath.getName(firstPath.getNameCount() - i - 1);
            boolean isCommon = true;
            for(int j = 1; j < pathList.size() && isCommon; j++) {
                Path current = pathList.get(j);
                if(current.getNameCount() <= i) {
                    isCommon = false;
                    break;
                }
                Path name = current.getName(current.getNameCount() - i - 1);
                isCommon = name.equals(candidate);
            }
            if(isCommon) {
                if(common == null) {
                    common = candidate;
                } else {
                    // Suffix components are found back to front, so each new one is prepended.
                    common = candidate.resolve(common);
                }
            } else {
                break;
            }
        }
        return Optional.ofNullable(common);
    }

    /*-------------------------------------------------[ Wilcard Matching ]---------------------------------------------------*/

    public static boolean matchesWildcard(String str, String pattern, boolean ignoreCase) {
        // Two nulls count as a match; exactly one null never matches.
        if(str == null && pattern == null) {
            return true;
        }
        if(str == null || pattern == null) {
            return false;
        }
        // patternDone is the index in str consumed so far. star records that the previous token
        // was "*", which lets the next literal float to any later position.
        String[] tokens = tokenize(pattern);
        boolean star = false;
        int patternDone = 0;
        int token = 0;

        Stack<int[]> stack = new Stack<int[]>();
        // Each pass tries one path through the tokens. When that path fails, the loop resumes from
        // the most recently stored alternative position of a literal that followed a "*".
        do {
            /* Resume from a stored alternative match */
            if(!stack.isEmpty()) {
                // The stored pair is the token index and the next offset where that literal also
                // occurs. Setting star lets indexOfMatch find that offset again right away.
                int[] prev = stack.pop();
                token = prev[0];
                patternDone = prev[1];
                star = true;
            }

            /* Walk through all the tokens in the pattern */
            while(token < tokens.length) {
                // "?" consumes exactly one character. Running past the end of str ends this pass
                // as a failure.
                if(tokens[token].equals("?")) {
                    /* If ? check if we still have string */
                    patternDone++;
                    if(patternDone > str.length()) {
                        break;
                    }
                    star = false;
                } else if(tokens[token].equals("*")) {
                    /* If * mark this token and consume all matches */
                    star = true;
                    // A trailing "*" swallows the rest of str. A "*" in the middle only marks that
                    // the next literal may skip ahead.
                    if(token == tokens.length - 1) {
                        patternDone = str.length();
                    }
                } else {
                    // Trace for "abcbc" against "*bc": "bc" is first found at 1 and the
                    // alternative 3 is pushed. Position 3 is not the end, so the pass fails. The
                    // pop resumes at 3, reaches 5, and the match succeeds.
                    if(star) {
                        /* if we are on a star
                         * follow this expression and store the next possible match as alternative */
                        patternDone = indexOfMatch(str, patternDone, tokens[token], ignoreCase);
                        if(patternDone == -1) {
                            break;
                        }
                        // Only the next occurrence is stored. Later ones are pushed in turn when
                        // that alternative itself is resumed.
                        int nextPatternDone= indexOfMatch(str, patternDone+1, tokens[token], ignoreCase);
                        if (nextPatternDone>=0) {
                           stack.push(new int[]{token, nextPatternDone});
                        }
                    } else if(!matchesAt(str, patternDone, tokens[token], ignoreCase)) {
                        /* If we have to match and the match fails do not continue */
                        break;
                    }
                    patternDone += tokens[token].length();
                    star = false;
                }
                token++;
            }

            /* If the pattern and string are consumed and we follow this path return true */
            if(token == tokens.length && patternDone == str.length()) {
                return true;
            }
        } while(!stack.isEmpty());
        return false;
    }

    /**
     * Splits the given pattern into an array of tokens (separated by wildcard characters).
     */
    private static String[] tokenize(String pattern) {
        // Fast exit
        if(pattern.indexOf('?') == -1 && pattern.indexOf('*') == -1) {
            // A pattern without wildcards becomes one literal token, so it must equal the whole
            // string (an empty pattern matches only an empty string).
            return new String[] { pattern };
        }

        char[] charArray = pattern.toCharArray();
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder tokenAccu = new StringBuilder();

        char lastChar = '\0';
        for (char thisChar : charArray) {
            if(thisChar == '?' || thisChar == '*') {
                if(tokenAccu.length() > 0) {
                    tokens.add(tokenAccu.toString());
                    tokenAccu.setLength(0);
                }
                if(thisChar == '?') {
                    tokens.add("?");
                }
                else if(lastChar != '*') {
                    tokens.add("*");
                }
            }
            else {
                tokenAccu.append(thisChar);
            }
            lastChar = thisChar;
        }
        if(tokenAccu.length() > 0) {
            tokens.add(tokenAccu.toString());
        }

        return tokens.toArray(new String[0]);
    }

    /**
     * lastIndex is the last offset where the pattern still fits. For a value of length 5 and a
     * pattern of length 2 it is 3, and a start beyond it fails at once.
     */
    private static int indexOfMatch(String value, int fromIndex, String pattern, boolean ignoreCase) {
        int lastIndex = value.length() - pattern.length();
        if(lastIndex < fromIndex) {
            return -1;
        }
        for(int offset = fromIndex; offset <= lastIndex; offset++) {
            if(matchesAt(value, offset, pattern, ignoreCase)) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * regionMatches returns false rather than throwing when the region runs past the end of value.
     */
    private static boolean matchesAt(String value, int offset, String pattern, boolean ignoreCase) {
        return value.regionMatches(ignoreCase, offset, pattern, 0, pattern.length());
    }

    /**
     * Acts as a name factory for findAvailable. It keeps the original file and builds numbered
     * siblings in the same directory.
     */
    private static class NumberedFileName implements Function<Integer, File> {
        private final File file;

        NumberedFileName(File file) {
            Preconditions.checkNotNull(file);
            this.file = file;
        }

        /**
         * Number 0 maps to " (2)". "a.txt" gives "a (2).txt" and "notes" gives "notes (2)". The
         * number goes before the last extension only.
         */
        public File numberedFile(Integer number) {
            String ext = getExtension(file.getName());
            // adding 2 to produce numbers starting at (2)
            return new File(file.getParentFile(),
                    removeExtension(file.getName())
                            + " (" + (number + 2) + ")"
                            + (ext != null ? "." + ext : ""));

        }

        @Override
        public File apply(Integer number) {
            return numberedFile(number);
        }
    }

    /**
     * Callbacks get the access mode and the path involved. Within FileHelper they fire only from
     * FileSource's write methods, with OUT.
     */
    public interface FileListener {
        enum AccessMode {
            IN,
            OUT
        }

        void onOpen(AccessMode mode, Path file);

        void onClose(AccessMode mode, Path file);
    }

    /**
     * Wraps one file path as content. Reads and writes open new handles per call, and metadata is
     * computed on demand through the lazily created factory.
     */
    static class FileSource implements ChannelSource, ServiceLocator {

        private static final Logger LOG = LoggerFactory.getLogger(FileSource.class);

        /**
         * Copy-on-write iteration works on a snapshot, so listeners added or removed during a
         * notification do not affect the loop in progress.
         */
        private static final List<FileListener> LISTENERS = new CopyOnWriteArrayList<FileListener>();

        private final File file;

        private final ChannelDecorator filter;

        private FileMetadataFactory metadataFactory;

        /**
         * Only existing directories are refused. A path that does not exist yet is accepted, so
         * sources can be created for files about to be written.
         */
        FileSource(File file, ChannelDecorator filter) {
            Preconditions.checkNotNull(file, "null file");
            Preconditions.checkArgument(!file.isDirectory(),
                                        "cannot use directories as file content");
            this.file = file;
            this.filter = filter;
        }

        static void addListener(FileListener listener) {
            Preconditions.checkNotNull(listener);
            LISTENERS.add(listener);
        }

        static void removeListener(FileListener listener) {
            Preconditions.checkNotNull(listener);
            LISTENERS.remove(listener);
        }

        /**
         * A listener that throws stops the remaining listeners for this event. The exception is
         * logged and never reaches the caller that opened the file.
         */
        private void fireOpen(final File file, final FileListener.AccessMode mode) {
            if(!LISTENERS.isEmpty()) {
                try {
                    LISTENERS.forEach(fileListener -> {
                        fileListener.onOpen(mode, file.toPath());
                    });
                } catch (Exception e) {
                    LOG.error("fireStreamOpen failed: ", e);
                }
            }
        }

        private void fireClose(File file, FileListener.AccessMode mode) {
            if(!LISTENERS.isEmpty()) {
                try {
                    LISTENERS.forEach(fileListener -> {
                        fileListener.onClose(mode, file.toPath());
                    });
                } catch (Exception e) {
                    LOG.error("fireStreamOpen failed: ", e);
                }
            }
        }

        File getFile() {
            return file;
        }

        /**
         * Each call builds a new FileAttributes through getService, so the value reflects the disk
         * at call time. Any exception is rewrapped as RuntimeException.
         */
        @Override
        public Date getLastModified() {
            try {
                return Date.from(getService(FileAttributes2.class).getLastModified());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public MimeType getMimeType() {
            try {
                return getService(FileAttributes2.class).getMediaType();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Goes through the same fresh metadata lookup. Unreadable attributes come back as size 0
         * rather than an error.
         */
        @Override
        public long getSize() {
            try {
                return getService(FileAttributes2.class).getSize();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public URI getUri() {
            return file.toURI();
        }

        /**
         * Reading fires no listener events. The overridden close closes the adapter first and then
         * the RandomAccessFile, via try-with-resources. A missing file raises
         * FileNotFoundException thrown unchecked.
         */
        @Override
        @SneakyThrows
        public ReadableByteChannel openChannel() {
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            FileChannelAdapter channel = new FileChannelAdapter(raf.getChannel()) {
                @Override
                public void close() throws IOException {
                    try (RandomAccessFile stream = raf) {
                        super.close();
                    }
                }
            };
            // The decorator receives the raw channel and its result is cast to
            // ReadableByteChannel, so it must return a readable channel.
            return filter == null ? channel : (ReadableByteChannel) filter.apply(channel);
        }

        @Override
        @SneakyThrows
        public InputStream openStream() {
            // Without a decorator a plain FileInputStream is enough. With one, the stream is built
            // on the decorated channel so the decoration applies to stream reads too.
            return filter == null ? new FileInputStream(file)
                    : Channels.newInputStream(openChannel());
        }

        @Override
        @SneakyThrows
        public WritableByteChannel openChannel(OpenOption... options) {
            // prepareWrite runs before any handle is opened, so an existing file without OVERWRITE
            // fails before listeners hear anything. A null result means writing straight into the
            // target.
            final File tempFile = prepareWrite(options);
            if (tempFile == null) {
                final RandomAccessFile raf = new RandomAccessFile(file, "rw");
                fireOpen(file, FileListener.AccessMode.OUT);

                return new FileChannelAdapter(raf.getChannel()) {
                    @Override
                    public void close() throws IOException {
                        try (RandomAccessFile stream = raf) {
                            super.close();
                        } finally {
                            // The close event is sent in a finally block, so listeners hear it
                            // even when closing the channel throws.
                            fireClose(file, FileListener.AccessMode.OUT);
                        }
                    }
                };
            } else {
                // Atomic mode writes to the temporary sibling. The target appears only when the
                // rename runs on close. Listeners are still told the target's path.
                final RandomAccessFile tempRaf = new RandomAccessFile(tempFile, "rw");
                fireOpen(file, FileListener.AccessMode.OUT);

                return new FileChannelAdapter(tempRaf.getChannel()) {
                    @Override
                    @SneakyThrows
                    public void close() {
                        try (RandomAccessFile stream = tempRaf) {
                            super.close();
                        } finally {
                            // Rename happens after the temp handle is closed. If the rename fails,
                            // the temp file is then deleted when it still exists, and only
                            // warnings are logged.
                            if (!tempFile.renameTo(file)) {
                                LOG.warn("Failed to rename [{}]", file);
                            }
                            if (tempFile.exists() && !tempFile.delete()) {
                                LOG.warn("Failed to delete [{}]", file);
                            }
                            fireClose(file, FileListener.AccessMode.OUT);
                        }
                    }
                };
            }
        }

        @Override
        @SneakyThrows
        public OutputStream openStream(OpenOption... options) {
            // APPEND is passed on to FileOutputStream, but prepareWrite has already refused or
            // deleted an existing target.
            final boolean append = ArrayUtils.anyMatch(options, Predicates.equalTo(OpenOption.APPEND));

            final File tempFile = prepareWrite(options);
            if (tempFile == null) {
                fireOpen(file, FileListener.AccessMode.OUT);

                return new FileOutputStream(file, append) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            fireClose(file, FileListener.AccessMode.OUT);
                        }
                    }
                };
            } else {
                // Unlike the channel variant, the atomic stream path reports the temporary file's
                // path to listeners on both open and close.
                fireOpen(tempFile, FileListener.AccessMode.OUT);

                return new FileOutputStream(tempFile, append) {
                    @Override
                    @SneakyThrows
                    public void close() {
                        try {
                            super.close();
                        } finally {
                            // Same close order as the channel variant: close the stream, try the
                            // rename, remove any leftover temp file, then notify.
                            if (!tempFile.renameTo(file)) {
                                LOG.warn("Failed to rename [{}]", file);
                            }
                            if (tempFile.exists() && !tempFile.delete()) {
                                LOG.warn("Failed to delete [{}]", file);
                            }
                            fireClose(tempFile, FileListener.AccessMode.OUT);
                        }
                    }
                };
            }
        }

        @SneakyThrows
        private File prepareWrite(OutputSink.OpenOption... options) {
            boolean overwrite = ArrayUtils.anyMatch(
                    options, Predicates.equalTo(OpenOption.OVERWRITE));
            if (file.exists()) {
                if (!overwrite) {
                    // Without OVERWRITE an existing target stops the write; this IOException is
                    // thrown unchecked.
                    throw new IOException(file.getName() + " already exists");
                } else if (!file.delete()) {
                    LOG.warn("Failed to delete [{}]", file);
                }
            }
            if (ArrayUtils.anyMatch(options, Predicates.equalTo(OpenOption.MKDIRS))) {
                File parentDir = file.getParentFile();
                // mkdirs returns false both when the directories exist and when creation fails, so
                // false is only logged at debug level.
                if (parentDir != null && !parentDir.mkdirs()) {
                    // potential reasons:
                    // - dir already exists
                    // - IO error
                    // for now, assume it has already existed
                    LOG.debug("Creating parent dirs for [{}] failed, they may have already existed", parentDir);
                }
            }
            if (ArrayUtils.anyMatch(options, Predicates.equalTo(OpenOption.ATOMIC))) {
                // The temp file lives next to the target so the later rename stays in the same
                // directory. createTempFile requires a prefix of at least three characters, so a
                // one-character file name makes it throw IllegalArgumentException.
                File tempFile = File.createTempFile("." + file.getName(), null,
                                                    file.getParentFile());
                // Marks the temp file for removal when the JVM exits normally, in case the close
                // path never renames it.
                tempFile.deleteOnExit();
                return tempFile;
            } else {
                return null;
            }
        }

        @Override
        public <T> T adapt(Class<T> type) {
            // Only types the File object is an instance of, such as File or Object, are served.
            // Anything else gives null.
            return type.isInstance(file) ? type.cast(file) : null;
        }

        @Override
        public <T> T getService(Class<T> cls) {
            return getMetadataFactory().getMetaData(this, cls);
        }

        @Override
        public String toString() {
            return file.toString();
        }

        @Override
        public URL toUrl(String... schemeNames) {
            // No scheme names, or "file" in any letter case, gives the file URL. Any other request
            // gives null, which contentToFile treats as "not a file".
            if (schemeNames.length == 0 ||
                    ArrayUtils.anyMatch(schemeNames, Predicates2.equalsIgnoreCase("file"))) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("invalid file URI", e);
                }
            } else {
                return null;
            }
        }

        /**
         * Created on first use and kept for the life of this source.
         */
        private FileMetadataFactory getMetadataFactory() {
            if (metadataFactory == null) {
                metadataFactory = new FileMetadataFactory();
            }
            return metadataFactory;
        }
    }

    public static class FileMetadataFactory implements MetaDataProvider {
        @Override
        public <T> T getMetaData(ServiceLocator source, Class<T> cls) {
            File file = null;
            // The object's path is taken relative to the volume's root file.
            if (source instanceof FsNode) {
                Volume volume = ((FsNode) source).getFileSystem();
                if (volume instanceof FileVolume) {
                    file = new File(((FileVolume) volume).getBaseDir(),
                                    ((FsNode) source).getPath().toString());
                }
            } else if (source instanceof FileSource) {
                file = ((FileSource) source).getFile();
            }

            if (file != null) {
                // FileAttributes2 is the only metadata type served, and each call creates a new
                // FileAttributes, which reads the disk again.
                if (FileAttributes2.class.equals(cls)) {
                    return cls.cast(new FileAttributes(file));
                }
                throw new IllegalArgumentException("unsupported metadata type: " + cls);
            }
            throw new IllegalArgumentException(
                "unsupported metadata source-type " + source.getClass());
        }

        @Override
        public List<Class<?>> getSupportedTypes() {
            // Must stay in step with the single type that getMetaData accepts.
            return Arrays.<Class<?>>asList(FileAttributes2.class);
        }
    }

    /**
     * Metadata bean for file.
     */
    public static class FileAttributes implements FileAttributes2 {
        private static final Logger LOG = LoggerFactory.getLogger(FileAttributes.class);

        private final Instant lastModified;
        private final Instant created;
        private final long size;
        protected MimeType mediaType;

        /**
         * Initializes this bean with metadata information of the given file. If any information
         * cannot be extracted for the given file resource, the corresponding method will return
         * the default instant or 0, respectively. This constructor will throw no exception.
         * @param fr The file for which the metadata attributes shall be set.
         */
        public FileAttributes(File fr) {
            // Attributes are read once, here. Later getters return the stored values and never
            // touch the disk again.
            Path path = fr.toPath();
            FileTime lastModified = FileTime.from(Instant.EPOCH);
            FileTime created = FileTime.from(Instant.EPOCH);
            long size = 0L;
            // If reading fails, the EPOCH and 0 defaults stay and the failure is logged only at
            // debug level, so the constructor does not throw.
            try {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                lastModified = attributes.lastModifiedTime();
                created = attributes.creationTime();
                size = attributes.size();
            } catch (Exception e) {
                LOG.debug("Could not read attributes for {}", fr.getName(), e);
            }
            // EPOCH serves as the "unknown" marker and maps to DEFAULT_INSTANT, which applies as
            // well to a stored time exactly at EPOCH. A size of 0 cannot be told apart from an
            // empty file.
            this.lastModified = Instant.EPOCH.equals(lastModified.toInstant()) ? DEFAULT_INSTANT :  lastModified.toInstant();
            this.created = Instant.EPOCH.equals(created.toInstant()) ? DEFAULT_INSTANT :  created.toInstant();
            this.size = size;

            // The media type is guessed from the file name only, not from the content. When no
            // type is found, octet-stream is used.
            MimeType mediaType = MimeType.guessFromFileName(fr.getName());
            this.mediaType = mediaType == null ? MimeType.octetStream : mediaType;
        }

        @Override
        public Instant getLastModified() {
            return lastModified;
        }

        @Override
        public Instant getCreated() {
            return created;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public MimeType getMediaType() {
            return mediaType;
        }
    }

}
