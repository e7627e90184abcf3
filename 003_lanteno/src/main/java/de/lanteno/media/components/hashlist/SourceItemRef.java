/*
 * Wraps one source folder, fixed at construction and exposed read-only.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

public class SourceItemRef {

  private final Folder item;

  SourceItemRef(Folder item) {
    this.item = item;
  }

  public Folder getItem() {
    return item;
  }

}
