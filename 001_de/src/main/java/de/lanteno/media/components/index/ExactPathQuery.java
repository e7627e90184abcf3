/*
 * Path clause on volumeRelativePath; the flag appends * so the path also matches as a prefix.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

class ExactPathQuery extends PathQuery {
    ExactPathQuery(FsPath path, boolean includeFolderItself) {
        super(MetadataField.volumeRelativePath, path, includeFolderItself);
    }
}
