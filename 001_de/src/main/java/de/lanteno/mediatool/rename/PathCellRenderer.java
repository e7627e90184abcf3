/*
 * Renders file cells of the preview table. FsNode values are turned into Files through FileUtils,
 * and File values are used directly. The tooltip always holds the full path, while the cell shows
 * the full path or only the file name depending on the owner's busy flag.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.io.File;
import java.io.IOException;

class PathCellRenderer extends FocusTableCellRenderer {
    PathCellRenderer(PreviewPanel owner) {
        this.owner = owner;
    }

    final PreviewPanel owner;

    @Override
    protected void setValue(Object value) {
        File f;
        if (value instanceof FsNode) {
            FsNode fsNode = (FsNode) value;
            f = FileUtils.fromResource(fsNode);
        } else if (value instanceof File) {
            f = (File) value;
        } else {
            // Other values, including null, return without touching the text or tooltip.
            return;
        }
        String p;
        try {
            // getCanonicalPath can fail with IOException because it queries the file system. The
            // absolute path is used then.
            p = f.getCanonicalPath();
        } catch (IOException e) {
            p = f.getAbsolutePath();
        }
        // Shows the full path while previewData is busy and only the file name otherwise.
        setText(owner.previewData.busyProperty().getValue() ? p : f.getName());
        setToolTipText(p);
    }
}
