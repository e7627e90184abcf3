/*
 * Wraps a lazy entry iterable built on an open DirectoryStream; entries are filtered as they are
 * iterated, and close releases the stream. A DirectoryStream hands out only one iterator, so a
 * listing can be iterated once, and it should be closed when done to free the directory handle.
 */
package de.lanteno.file;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;

import java.nio.file.DirectoryStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

class FilteredDirectoryListing implements Listing<FsNode> {
  final DirectoryStream stream;
  final Iterable entries;
  final Predicate filter;
  final FileVolume volume;

  FilteredDirectoryListing(final FileVolume volume, final DirectoryStream stream, final Iterable entries, final Predicate filter) {
    this.volume = volume;
    this.stream = stream;
    this.entries = entries;
    this.filter = filter;
  }


  @SneakyThrows
  @Override public void close() {
    stream.close();
  }


  @Nonnull @Override public Iterator<FsNode> iterator() {
    return Iterators.filter(entries.iterator(), filter);
  }
}
