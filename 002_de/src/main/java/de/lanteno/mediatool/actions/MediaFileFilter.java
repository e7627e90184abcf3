/*
 * Accepts a file name when its lowercased extension is listed by any subtype of the video, audio
 * or image media types; the directory is ignored.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.MediaType;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.io.FilenameFilter;

class MediaFileFilter implements FilenameFilter {
    final DefaultOpenFileAction owner;

    MediaFileFilter(DefaultOpenFileAction owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(final File dir, final String name) {
        return matchesType(de.lanteno.content.MediaType.VIDEO, name) || matchesType(de.lanteno.content.MediaType.AUDIO, name) || matchesType(de.lanteno.content.MediaType.IMAGE, name);
    }

    private boolean matchesType(de.lanteno.content.MediaType type, String filename) {
        // Only the name is lowercased, so a name written in capitals still matches a lowercase
        // extension in the lists.
        String fullLowercaseFilename = filename.toLowerCase();
        String ext = FileUtils.getExtension(fullLowercaseFilename);
        for (MediaType t : type.getTypes()) {
            for (String s : t.getExtensions()) {
                if (s.equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }
}
