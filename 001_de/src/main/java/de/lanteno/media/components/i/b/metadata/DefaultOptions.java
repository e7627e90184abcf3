/*
 * Export options whose hasDefault and hasSubclip both return false; nothing else is overridden.
 */
package de.lanteno.media.components.i.b.metadata;

import de.lanteno.media.components.export.ExportItem;

public class DefaultOptions extends ExportItem {

  @Override
  protected boolean hasDefault() {
    return false;
  }

  @Override
  protected boolean hasSubclip() {
    return false;
  }

}
