/*
 * Renders a file cell as its canonical path while the preview model is ready, and as the bare file
 * name otherwise. The tooltip always shows the full path. If canonical resolution throws, the
 * absolute path is used instead.
 */
package de.lanteno.mediatool.naming;

import java.io.File;
import java.io.IOException;

import javax.swing.table.DefaultTableCellRenderer;

class FilePathRenderer extends DefaultTableCellRenderer {

  final PreviewPanel owner;

  FilePathRenderer(PreviewPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void setValue(Object value) {
    File file = (File) value;
    String path;
    try {
      path = file.getCanonicalPath();
    } catch (IOException e) {
      path = file.getAbsolutePath();
    }
    setText(this.owner.previewModel.getReady().getValue()
        ? path
        : file.getName());
    setToolTipText(path);
  }
}
