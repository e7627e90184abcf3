/*
 * Guava function, handed out by IndexEntry.toResourceFunction, that maps an entry to its
 * getResource() value.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Function;

import de.lanteno.fs.Resource;

final class IndexEntryToResourceFunction implements Function<IndexEntry,Resource> {

  @Override
  public Resource apply(IndexEntry pInput) {
    return pInput.getResource();
  }
}
