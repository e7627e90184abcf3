/*
 * Static helpers for URIs: reading a file extension from the path, testing for the file scheme,
 * and checking whether one URI lies under another.
 */
package de.lanteno.uri;

import com.google.common.base.Preconditions;

import de.lanteno.base.TextUtils;

import java.net.URI;

public final class UriUtils {

  public class UriScheme {
    public static final String FILE = "file";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String FTP = "ftp";
  }

  private UriUtils() {
  }


  public static String getFileExtension(URI uri) {
    Preconditions.checkNotNull(uri, "uri must not ne null");
    String extension = null;
    // Opaque URIs such as mailto: have no path, so they yield null.
    String path = uri.getPath();
    if (path == null) {
      return null;
    } else {
      int lastSlashPos = path.lastIndexOf("/");
      int lastDotPos = path.lastIndexOf('.');
      // For "/a/b.txt" this gives "txt". For "/a.b/c" the dot lies before the last slash, so the
      // result is null. For "/a/b." it is the empty string.
      if (lastDotPos != -1 && lastDotPos >= lastSlashPos) { // dot found and dot after last slash (if any)
        extension = path.substring(lastDotPos + 1, path.length());
      }
    }
    return extension;
  }

  public static boolean isFileUri(URI uri) {
    Preconditions.checkNotNull(uri, "null URI");
    return UriScheme.FILE.equalsIgnoreCase(uri.getScheme());
  }


  public static boolean isUnderUri(URI folder, URI candidate) {
    // Appending a slash to both sides stops sibling prefixes from matching. A folder of file:/a
    // does not contain file:/ab, because "file:/ab/" does not start with "file:/a/". The same URI
    // counts as under itself.
    String modCandidate = TextUtils.appendIfMissing(candidate.toString(), "/"); // ensure trailing slash
    String modTarget = TextUtils.appendIfMissing(folder.toString(), "/"); // ensure trailing slash
    return (modCandidate.startsWith(modTarget));
  }

}
