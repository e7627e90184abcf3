/*
 * Filename filter that accepts a name when its lower-cased extension equals an extension of any
 * content type listed for video, audio or image media; the directory argument is ignored.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

class OpenFileFilter implements FilenameFilter {
  final OpenFileAction owner;

  OpenFileFilter(OpenFileAction owner) {
    this.owner = owner;
  }

  @Override
  public boolean accept(File dir, String name) {
    // Video is checked first, then audio, then image, stopping at the first match.
    return matchesMediaType(MediaType.VIDEO, name) || matchesMediaType(MediaType.AUDIO, name) || matchesMediaType(MediaType.IMAGE, name);
  }

  private boolean matchesMediaType(MediaType type, String name) {
    // Lower-casing with the English locale gives the same result on every system locale, avoiding
    // for example the dotless i that Turkish casing would produce.
    String ext = FileUtils.getExtension(name.toLowerCase(Locale.ENGLISH));
    for (ContentType2 contentType : type.getMimeTypes()) {
      for (String extension : contentType.getExtensions()) {
        // The comparison is exact and case-sensitive, so only extensions listed in lower case can
        // match the lower-cased name.
        if (extension.equals(ext)) {
          return true;
        }
      }
    }
    return false;
  }
}
