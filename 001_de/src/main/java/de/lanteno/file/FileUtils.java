package de.lanteno.file;

import static com.google.common.base.Preconditions.checkNotNull;
import static de.lanteno.base.LineSeparators.removeSuffix;
import static java.lang.String.format;
import static java.util.Optional.ofNullable;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import lombok.SneakyThrows;

/**
 * This class contains static utilities to deal with java File objects.
 */
public final class FileUtils {
	/** Can not be instantiated */
	private FileUtils() {
		super();
	}

	/**
	 * @param fileName The name of the file
	 * @return The file name's extension or <code>null</code> if it has none
	 */
	public static String getExtension(String fileName) {
		// Only a dot after the last file.separator counts: "x.d/f" has none on a '/' system,
		// "a.tar.gz" gives "gz", "name." gives an empty string and ".rc" gives "rc".
		checkNotNull(fileName, "file name must not ne null");

		int lastPathSeparator = fileName.lastIndexOf(System.getProperty("file.separator"));
		int lastExtension = fileName.lastIndexOf('.');

		if (lastExtension != -1 && lastExtension >= lastPathSeparator) {
			return fileName.substring(lastExtension + 1, fileName.length());
		} else /*no extension*/ {
			return null;
		}
	}

	/**
	 * @param fileName The name of the file
	 * @return The file name without it's extension or the name itself if it has none
	 */
	public static String removeExtension(String fileName) {
		checkNotNull(fileName, "file name must not ne null");

		// Only the last extension is removed, so "a.tar.gz" becomes "a.tar".
		String ext = getExtension(fileName);
		return (ext == null) ? fileName : removeSuffix(fileName, '.' + ext);
	}

	/**
	 * @param file The file to transform
	 * @return A filesystem resource equivalent to the given file
	 */
	public static FsNode toResource(File file) throws FileNotFoundException {
		String absPath = file.getAbsolutePath();

		// A missing file fails here, with its absolute path in the message, before any volume is
		// opened.
		if (!file.exists()) {
			throw new FileNotFoundException(format("%s does not exist", absPath));
		}

		// The entry is resolved by absolute path against the volume opened at the file's topmost
		// ancestor.
		return findRoot(file.getAbsoluteFile()).getRoot().resolveEntry(absPath);
	}

	/** @return A file volume for the complete filesystem the given path resides on */
	private static FileVolume findRoot(File file) {
		File parent = file.getParentFile();
		if (parent == null) {
			return FileVolume.open(file);
		}

		File aux;
		while ((aux = parent.getParentFile()) != null) {
			parent = aux;
		}

		return FileVolume.open(parent);
	}

	/**
	 * @param file The file to transform, must be a directory
	 * @return A resource for the given directory
	 */
	@SneakyThrows
	public static Folder toFolder(File file) {
		// A relative path (such as "." on the command line) is resolved against the working directory.
		file = file.toPath().toAbsolutePath().normalize().toFile();
		String absPath = file.getAbsolutePath();

		// Only an existing non-directory is rejected; a missing path still yields a Folder.
		// @SneakyThrows lets the IOException escape undeclared.
		if (file.exists() && !file.isDirectory()) {
			throw new IOException(format("%s is not a folder", absPath));
		}

		return findRoot(file).getFolder(file);
	}

	@SneakyThrows
	public static RegularFile toItem(File file) {
		file = file.toPath().toAbsolutePath().normalize().toFile();
		// getCanonicalPath can itself throw IOException, before the existence check; the path only
		// serves the message.
		String canonPath = file.getCanonicalPath();

		// As in toFolder, a missing file is accepted; only an existing non-file fails.
		if (file.exists() && !file.isFile()) {
			throw new IOException(format("%s is not an item", canonPath));
		}

		return findRoot(file).getRegularFile(file);
	}

	public static IoSource toContent(File file) {
		return new FileContent(file);
	}

	public static void addStreamListener(FileStreamListener lst) {
		FileContent.addListener(lst);
	}

	public static void removeStreamListener(FileStreamListener lst) {
		FileContent.removeListener(lst);
	}

	/**
	 * @param indexedFile A file representing the zero-th file in a numerical sequence
	 * @param fileGenerator A function generating subsequent files of the above
	 *            sequence from the given sequence number
	 * @return The first file in the sequence for which <code>!file.exists()</code>
	 *         holds
	 */
	public static File firstAvailable(File indexedFile, Function<Integer, File> fileGenerator) {
		// indexedFile is returned as it is when it does not exist. Otherwise the generator is
		// asked for 0, 1, 2, ... until a missing file comes back, with no upper bound.
		File aff = indexedFile;

		int i = 0;
		while (aff.exists()) {
			aff = fileGenerator.apply(i++);
		}

		return aff;
	}

	/** Equivalent to <code>firstAvailable(indezedFile, new NumberedFileNames(baseFile));</code> */
	public static File uniqueFile(File baseFile) {
		// For an existing "report.txt" this tries "report (2).txt", "report (3).txt" and so on.
		return firstAvailable(baseFile, new NumberedFileNames(baseFile));
	}

	/**
	 * May change the given file (unlike {@link #uniqueFile(File)}).
	 * 
	 * @param baseFile The initial candidate for an available file
	 * @param forceNumbered Does not return <code>baseFile</code> but will always use a higher index
	 * @return The first file in the sequence for which <code>!file.exists()</code>
	 *         holds
	 */
	public static File availableFile(File baseFile, boolean forceNumbered) {
		NumberedFileNames numberedNames = new NumberedFileNames(baseFile);
		// Skips the unnumbered name and starts at "report (2).txt". If that exists, firstAvailable
		// checks index 0 again before moving on to (3).
		if (forceNumbered) {
			baseFile = numberedNames.numberedFile(0);
		}

		return firstAvailable(baseFile, numberedNames);
	}

	/**
	 * @param resource The FS resource to transform
	 * @return The file, which is backing the given FS resource
	 */
	public static File fromResource(FsNode resource) {
		checkNotNull(resource);

		Volume filesystem = resource.getFileSystem();
		// Only nodes on a FileVolume have a backing file; nodes on any other volume are rejected.
		if (filesystem instanceof FileVolume) {
			return ((FileVolume) filesystem).getFile(resource);
		}

		throw new IllegalArgumentException(
				"fromResource can only be called for items or folders which map to a file URI");
	}

	/**
	 * @param parent The eventually given parent of the file to resolve, is
	 *            only used if <code>fileToResolve</code> is relative
	 * @param fileToResolve The eventually relative path representation to resolve
	 * @return An absolute path for the given resolve
	 */
	public static File resolve(File parent, File fileToResolve) {
		checkNotNull(fileToResolve);
		// With a null parent, java.io.File treats the child as a path of its own, so a relative
		// input stays relative.
		return fileToResolve.isAbsolute() ? fileToResolve : new File(parent, fileToResolve.toString());
	}

	/**
	 * @param content The IoSource to transform
	 * @return The file which represents the given content
	 */
	public static File fromContent(IoSource content) {
		checkNotNull(content);
		// toUrl("file") yields null when the content cannot be expressed as a file URL.
		URL url = content.toUrl("file");
		if (url == null) {
			throw new IllegalArgumentException("fromContent can only be called for content which maps to a file URL");
		}

		try {
			// new File(URI) itself throws IllegalArgumentException for URIs that are not absolute,
			// hierarchical file URIs.
			return new File(url.toURI());
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException(
					"Error content " + content + " maps to URL " + url + ", which is not a valid URI", ex);
		}
	}

	/** @return A function returning the file behind a FS resource */
	public static Function<FsNode, File> resourceToFile() {
		return res -> fromResource(res);
	}

	/** @return A function returning the URL for a file */
	public static Function<File, URL> fileToUrl() {
		// Function cannot throw checked exceptions, so the MalformedURLException is rethrown
		// unchecked.
		return file -> {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException ex) {
				throw new IllegalStateException(ex);
			}
		};
	}

	/** @return A function returning the URI for a file */
	public static Function<File, URI> fileToUri() {
		return file -> file.toURI();
	}

	/** @return A function returning the absolute path for a file */
	public static Function<File, String> fileToAbsolutePath() {
		return file -> file.getAbsolutePath();
	}

	/**
	 * @param originalFile The path of the file to transform
	 * @param extensionWithoutDot The new extension of the file (will replace the
	 *            current one, if any)
	 * @return A new file residing in the same directory as <code>originalFile</code>,
	 *         which does however have a different extension
	 */
	public static File withExtension(File originalFile, String extensionWithoutDot) {
		// "dir/b.txt" with "md" gives "dir/b.md", and "dir/b" gives "dir/b.md". A bare name has a
		// null parent and stays relative.
		return new File(originalFile.getParent(), removeExtension(originalFile.getName()) + '.' + extensionWithoutDot);

	}

	/**
	 * Hint: the paths can be different, only the file names are compared
	 * 
	 * @return A comparator imposing the usual alphabetic order on <code>File</code>
	 *         instances.
	 */
	public static Comparator<File> byName() {
		// Uses case-sensitive String order, so "B" sorts before "a". Equal names in different
		// folders compare as 0.
		return (f1, f2) -> f1.getName().compareTo(f2.getName());
	}

	public static Function<File, String> fileToName() {
		return file -> file.getName();
	}

	/** @return Whether or not the given file can be overwritten */
	public static boolean isWritable(File file) {
		// For a missing file, the answer is whether its nearest existing ancestor can be written;
		// it is false if no ancestor exists.
		File current = file;
		while (current != null) {
			if (!current.exists()) {
				current = current.getParentFile();
			} else {
				return current.canWrite();
			}
		}

		return false;
	}

	/**
	 * @param file - The file for which to return ancestors
	 * @param predicate - A filter to select ancestors, may be null
	 * @return A list of, optionally filtered, ancestors of the given file, including the file itself - parents to
	 *         children in the list
	 */
	public static List<File> ancestors(File file, Predicate<File> predicate) {
		checkNotNull(file);

		if (predicate == null) {
			predicate = Predicates.alwaysTrue();
		}

		List<File> fileAndAncestors = new ArrayList<>();
		do {
			if (predicate.apply(file)) {
				// Inserting at index 0 puts parents before children: "/a/b" gives "/", "/a",
				// "/a/b".
				fileAndAncestors.add(0, file);
			}

			file = file.getParentFile();
		} while (file != null);

		return fileAndAncestors;
	}

	/** @return A list of all ancestors of the file, parents to children */
	public static List<File> allAncestors(File file) {
		return ancestors(file, null);
	}

	/** @return <code>true</code> iff <code>descendant</code> is "below" <code>ancestor</code> */
	@SneakyThrows
	public static boolean isAncestor(File ancestor, File descendant) {
		try {
			// Canonical forms resolve ".." and symbolic links before the comparison.
			ancestor = ancestor.getCanonicalFile();
			descendant = descendant.getCanonicalFile();
			// Starts at the parent, so a file is never its own ancestor.
			File parent = descendant.getParentFile();
			while (parent != null) {
				if (parent.equals(ancestor)) {
					return true;
				}
				parent = parent.getParentFile();
			}
		} catch (IOException e) {
			throw new IOException("Error checking if '" + ancestor.getAbsolutePath() + "' is ancestor of '"
					+ descendant + "'", e);
		}
		return false;
	}

	/** @return The longest leading path shared by the files behind all given sources */
	public static Optional<File> commonPath(Iterable<IoSource> sources) {
		// sources must not be empty, because the first path is taken with get(0). Every source
		// must map to a file URL.
		Path root = null;

		List<Path> resolvedPaths = new ArrayList<>();
		for (IoSource src : sources) {
			File file = fromContent(src);
			resolvedPaths.add(file.toPath());
		}

		// Iterate over all elements of the first path, starting at the root
		Path pa = resolvedPaths.get(0);
		// Index -1 stands for the root component, which getName does not return, so roots are
		// compared before names. "/a/b/c" and "/a/b/d" give "/a/b"; differing roots give an empty
		// result.
		commonParts: for (int i = -1; i < pa.getNameCount(); ++i) {
			Path common = (i == -1) ? pa.getRoot() : pa.getName(i);

			// Now compare all other paths to see if they have a common path part
			for (int p = 1; p < resolvedPaths.size(); ++p) {
				Path pz = resolvedPaths.get(p);
				if (pz.getNameCount() <= i) {
					break commonParts;
				}
				Path curRoot = (i == -1) ? pz.getRoot() : pz.getName(i);
				if (!curRoot.equals(common)) {
					break commonParts;
				}
			}

			if (root == null) {
				root = common;
			} else {
				root = root.resolve(common);
			}
		}

		return ofNullable((root == null) ? null : root.toFile());
	}

	/** @return The longest trailing path shared by all given paths */
	public static Optional<Path> commonSuffixPath(Iterable<Path> paths) {
		Path root = null;

		// Guava's copyOf rejects null elements. The list must hold at least one path, because the
		// first one is taken with get(0).
		ImmutableList<Path> files = ImmutableList.copyOf(paths);

		Path pa = files.get(0);
		commonParts: for (int i = 0; i < pa.getNameCount(); ++i) {
			// i counts from the end, so "x/a/b.txt" and "y/a/b.txt" give "a/b.txt".
			Path common = pa.getName(pa.getNameCount() - i - 1);

			// Now compare all other paths to see if they have a common path part
			for (int p = 1; p < files.size(); ++p) {
				Path pz = files.get(p);

				if (pz.getNameCount() <= i) {
					break commonParts;
				}

				Path curRoot = pz.getName(pz.getNameCount() - i - 1);
				if (!curRoot.equals(common)) {
					break commonParts;
				}
			}

			if (root == null) {
				root = common;
			} else {
				// Each new match is a parent of what was found so far, so it is prepended.
				root = common.resolve(root);
			}
		}

		return ofNullable(root);
	}

	/** @return Whether or not <code>name</code> matches <code>wildcard</code> */
	public static boolean matchesWildcard(String name, String wildcard, boolean ignoreCase) {
		// Two nulls match; a single null never does.
		if (name == null && wildcard == null)
			return true;

		if (name == null || wildcard == null)
			return false;

		String[] wild = tokenizeWildcard(wildcard);

		int wi = 0;
		int ni = 0;
		// Each entry holds a fragment index and a later position where that fragment also occurs.
		// It is used to retry after a failed match.
		Stack<int[]> wstack = new Stack<>();
		boolean lastWasStar = false;

		do {
			if (wstack.size() > 0) {
				int[] state = wstack.pop();
				wi = state[0];
				ni = state[1];
				// A saved state always follows a star, so the fragment is searched for again
				// rather than matched in place.
				lastWasStar = true;
			}

			while (wi < wild.length) {
				if (wild[wi].equals("?")) {
					if (++ni > name.length()) {
						break;
					}
					lastWasStar = false;

				} else if (wild[wi].equals("*")) {
					lastWasStar = true;
					// A trailing star takes up the rest of the name.
					if (wi == wild.length - 1) // last one is *
						ni = name.length();

				} else { // text fragment
					if (lastWasStar) {
						// Look ahead to see if rest matches
						ni = indexOfFrom(name, ni, wild[wi], ignoreCase);
						if (ni == -1) {
							break;
						}
						int niRest = indexOfFrom(name, ni + 1, wild[wi], ignoreCase);
						if (niRest >= 0) {
							wstack.push(new int[] { wi, niRest });
						}
					} else {
						if (!regionMatchesAt(name, ni, wild[wi], ignoreCase)) {
							break;
						}
					}
					ni += wild[wi].length();
					lastWasStar = false;
				}
				wi++;
			}

			// A match needs both the pattern and the name to be used up completely.
			if (wi == wild.length && ni == name.length()) {
				return true;
			}
		} while (wstack.size() > 0);

		return false;

	}

	private static String[] tokenizeWildcard(String wildcard) {
		// Without wildcards the whole pattern is one fragment and must equal the name. An empty
		// pattern matches only an empty name.
		if (wildcard.indexOf('?') == -1 && wildcard.indexOf('*') == -1) {
			return new String[] { wildcard };
		}

		char[] chars = wildcard.toCharArray();

		ArrayList l = new ArrayList();
		StringBuilder token = new StringBuilder();
		char lastWildcard = 0;

		for (char c : chars) {
			if (c == '?' || c == '*') {
				if (token.length() != 0) {
					l.add(token.toString());
					token.setLength(0);
				}
				if (c == '?') {
					l.add("?");
				} else if (lastWildcard != '*') {
					l.add("*");
				}
			} else {
				token.append(c);
			}
			lastWildcard = c;
		}

		if (token.length() != 0) {
			l.add(token.toString());
		}

		return (String[]) l.toArray(new String[] {});
	}

	private static int indexOfFrom(String target, int from, String text, boolean ignoreCase) {
		// Returns -1 when the text cannot fit at or after from.
		int max = target.length() - text.length();
		if (max >= from) {
			for (int i = from; i <= max; i++) {
				if (regionMatchesAt(target, i, text, ignoreCase)) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean regionMatchesAt(String target, int offset, String text, boolean ignoreCase) {
		// regionMatches returns false instead of throwing when the region runs past the end.
		return target.regionMatches(ignoreCase, offset, text, 0, text.length());
	}

}
