package de.lanteno.h.filevolume;

import de.lanteno.resource.CloseableIterable;
import de.lanteno.resource.FilePath;

import java.nio.file.DirectoryStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * Ties the lazy entries to the stream they read from; closing releases the stream.
 */
class DirectoryListing implements CloseableIterable<FilePath> {
    final DirectoryStream<java.nio.file.Path> stream;
    final Iterable<FilePath> entries;

    DirectoryListing(FileVolumeImpl volume, DirectoryStream<java.nio.file.Path> stream, Iterable<FilePath> entries) {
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
    public Iterator<FilePath> iterator() {
        // A DirectoryStream allows only one iterator, so a second call throws
        // IllegalStateException.
        return entries.iterator();
    }
}
