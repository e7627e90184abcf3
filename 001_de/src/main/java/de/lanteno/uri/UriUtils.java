/*
 * Static helpers that read a URI path's extension, test for the file scheme, and check whether one
 * URI lies under another by comparing strings.
 */
package de.lanteno.uri;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;

import java.net.URI;

public final class UriUtils
{
	private UriUtils()
	{
	}

	public static String getFileExtension(URI uri)
	{
		Preconditions.checkNotNull(uri, "uri must not ne null");
		String path = uri.getPath();
		if (path == null) {
			return null;
		}
		int slashPos = path.lastIndexOf("/");
		int pos = path.lastIndexOf('.');
		// A dot before the last slash belongs to a directory name, so there is no extension.
		// '/a.b/c' gives null, '/a/c.txt' gives 'txt', and '/a/c.' gives an empty string.
		if ((pos == -1) || (pos < slashPos)) {
			return null;
		}
		return path.substring(pos + 1, path.length());
	}

	public static boolean isFileScheme(URI uri) {
		Preconditions.checkNotNull(uri, "null URI");
		return UriSchemes.FILE.equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isWithin(URI parent, URI child)
	{
		// The full string forms are compared by prefix after each passes through appendIfMissing
		// with a slash, so the result depends on the exact text, including scheme case and
		// encoding.
		return (LineSeparators.appendIfMissing(child.toString(), "/").startsWith(LineSeparators.appendIfMissing(parent.toString(), "/")));
	}
}
