/*
 * Static helpers that turn java.io.File values into the content model's volumes, folders, items
 * and content sources and back, plus file-name, ancestor and unique-name utilities. Volume lookups
 * go through volumeOf, which opens a new FileVolume rooted at the file-system root and then
 * resolves the absolute path from that root. The Function and Comparator factories wrap single
 * conversions for use with Guava collections.
 */
package de.lanteno.files;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.SneakyThrows;

public final class FileUtils {

	private FileUtils() {
	};

	// ~ Methods: Utility methods
	// ---------------------------------------------------------------------------------------------------------------------------

	public static String extension(String fileName) {
		Preconditions.checkNotNull(fileName, "file name must not ne null");
		// The extension counts only if the last dot comes after the last platform separator. For
		// "a.b/c" the dot at 1 is before the separator at 3, so null is returned, while
		// "dir/c.tar.gz" gives "gz". A trailing dot gives an empty string.
		int f = fileName.lastIndexOf(System.getProperty("file.separator"));
		int idx = fileName.lastIndexOf('.');
		String ext;
		if (idx == -1 || idx < f)
			ext = null;
		else
			ext = fileName.substring(idx + 1, fileName.length());
		return ext;
	}

	public static String stripExtension(String fileName) {
		Preconditions.checkNotNull(fileName, "file name must not ne null");
		final String fileExt = extension(fileName);
		if (fileExt == null)
			return fileName;
		// Passes the dot plus extension as the suffix to strip, for example ".gz" for "c.tar.gz".
		return LineSeparators.stripSuffix(fileName, "." + fileExt);
	}

	public static RegularFile resourceOf(File file) throws FileNotFoundException {
		final String name = file.getAbsolutePath();
		if (!file.exists())
			throw new FileNotFoundException(String.format("%s does not exist", name));
		final String fileName = file.getAbsolutePath();
		return volumeOf(file).root().resource(fileName);
	}

	// Opens a volume on the top-most ancestor of the given file
	private static Volume volumeOf(File file) {
		// Walks up to the file-system root, such as / or C:\. The file is made absolute first, so
		// a bare relative name still has a parent.
		File parent = file.getAbsoluteFile().getParentFile();
		File root = null;
		// Stops at the entry with no parent. For /home/u/a.txt, parent starts as /home/u, then
		// becomes /home, and ends as /.
		while ((root = parent.getParentFile()) != null)
			parent = root;
		return FileVolume.open(parent);
	}
	

	@SneakyThrows
	public static Folder folderOf(File file) {
		final String name = file.getAbsolutePath();
		// A missing path is accepted, so a folder handle can be obtained before the folder exists.
		// Only an existing non-directory is refused.
		if (file.exists() && !file.isDirectory())
			throw new IOException(String.format("%s is not a folder", name));
		return volumeOf(file).root().folder(name);
	}

	@SneakyThrows
	public static RegularFile itemOf(File file) {
		// itemOf canonicalizes the path, resolving links and ".." parts, while folderOf and
		// resourceOf use the plain absolute path.
		final String name = file.getCanonicalPath();
		if (file.exists() && !file.isFile())
			throw new IOException(String.format("%s is not an item", name));
		return volumeOf(new File(name)).root().item(name);
	}

	public static IoSource contentOf(File file) {
		return new FileContent(file);
	}

	public static File uniqueFile(File candidate) {
		return firstAvailable(candidate, new UniqueFileNamer(candidate));
	}
	
	public static File firstAvailable(File startingWith, Function<Integer, File> nameSuggestion) {
		File candidate = startingWith;
		// The starting file is tested first, then nameSuggestion(0), (1) and so on, until a
		// candidate does not exist.
		int n = 0;
		while (candidate.exists())
			candidate = nameSuggestion.apply(n++);
		return candidate;
	}

	public static File uniqueFileFrom(File nameWithoutExtension, boolean useSourceFile) {
		UniqueFileNamer namer = new UniqueFileNamer(nameWithoutExtension);
		// With useSourceFile, the first candidate is the namer's name for 0 instead of the given
		// file itself.
		if (useSourceFile)
			nameWithoutExtension = namer.nameFor(0);
		return firstAvailable(nameWithoutExtension, namer);
	}

	public static File resourceToFile(RegularFile resource) {
		Preconditions.checkNotNull(resource);
		final Volume volume = resource.volume();
		if (volume instanceof FileVolume)
			return ((FileVolume) volume).fileFor(resource);
		throw new IllegalArgumentException(
				"fromResource can only be called for items or folders which map to a file URI");
	}

	public static File resolve(File file, File relative) {
		Preconditions.checkNotNull(relative);
		if (relative.isAbsolute())
			return relative;
		return new File(file, relative.toString());
	}

	public static File fileOf(IoSource content) {
		Preconditions.checkNotNull(content);
		// The content is asked for a URL under "file", and only such a URL is turned into a File.
		// A URI syntax error is rethrown as IllegalArgumentException.
		final URL url = content.url("file");
		if (url == null)
			throw new IllegalArgumentException(
					"fromContent can only be called for content which maps to a file URL");
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Error content " + content
					+ " maps to URL " + url + ", which is not a valid URI",
					e);
		}
	}

	public static Function<RegularFile, File> resourceToFile() {
		return resource -> FileUtils.resourceToFile(resource);
	}

	public static Function<File, URL> fileToUrl() {
		return file -> {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	public static Function<File, URI> fileToUri() {
		return file -> file.toURI();
	}

	public static Function<File, String> fileToAbsolutePath() {
		return file -> file.getAbsolutePath();
	}

	public static File withExtension(File toFile, String extension) {
		return new File(toFile.getParent(), FileUtils.stripExtension(toFile.getName()) + "." + extension);
	}
	
	public static Comparator<File> byName() {
		return (file1, file2) -> file1.getName().compareTo(file2.getName());
	}

	public static Function<File, String> fileToName() {
		return file -> file.getName();
	}

	
	
	public static boolean canWriteNearest(File start) {
		File check = start;
		// Walks up from start to the nearest existing entry and reports whether that one can be
		// written, such as the parent folder of a file not yet created. Returns false if nothing
		// on the path exists.
		while (check != null) {
			if (check.exists())
				return check.canWrite();
			check = check.getParentFile();
		}
		return false;
	}

	// ~ Methods:: Ancestors
	// ---------------------------------------------------------------------------------------------------------------------------

	public static List<File> ancestors(File file, Predicate<File> predicate) {
		Preconditions.checkNotNull(file);
		if (predicate == null)
			predicate = Predicates.alwaysTrue();
		List<File> result = new ArrayList<File>();
		// Inserting at index 0 puts the root first, so /a/b yields [/, /a, /a/b]. The file itself
		// is tested too, and a null predicate accepts every entry.
		do {
			if (predicate.apply(file))
				result.add(0, file);
			file = file.getParentFile();
		} while (file != null);
		return result;
	}

	public static List<File> ancestors(File file) {
		return ancestors(file, null);
	}

	@SneakyThrows
	public static boolean isAncestor(File potentialAncestor, File file) {
		// Both paths are canonicalized so that links and ".." parts compare equal. The check
		// starts at the file's parent, so a file is never its own ancestor.
		potentialAncestor = potentialAncestor.getCanonicalFile();
		file = file.getCanonicalFile();
		File check = file.getParentFile();
		while (check != null) {
			if (check.equals(potentialAncestor))
				return true;
			check = check.getParentFile();
		}
		return false;
	}

}
