/*
 * Path clause on mountPointRelativePath; recursive appends * so the path also matches as a prefix.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

class ParentPathQuery extends PathQuery {
    ParentPathQuery(FsPath path, boolean recursive) {
        super(MetadataField.mountPointRelativePath, path, recursive);
    }
}
