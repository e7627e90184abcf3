/*
 * Wraps an open DirectoryStream together with a lazily mapped view of its entries. Iterating reads
 * the stream through the mapped view, and close releases the stream itself.
 */
package de.lanteno.h.filevolume;

import de.lanteno.resource.CloseableIterable;
import de.lanteno.content.FsPath;

import java.nio.file.DirectoryStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

class DirectoryListing implements CloseableIterable<FsPath> {
    final DirectoryStream<java.nio.file.Path> stream;
    final Iterable<FsPath> entries;

    DirectoryListing(FileVolumeImpl volume, DirectoryStream<java.nio.file.Path> stream, Iterable<FsPath> entries) {
        this.stream = stream;
        this.entries = entries;
    }

    @Override
    @SneakyThrows
    public void close() {
        stream.close();
    }

    @Override
    @Nonnull
    public Iterator<FsPath> iterator() {
        return entries.iterator();
    }
}
