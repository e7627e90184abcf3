package de.lanteno.watch;

import com.google.common.base.Function;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;

import java.io.IOException;

/**
 * Wraps each found file in an Entry, which reads its modification time on creation.
 */
class EntryMapper implements Function<RegularFile, Entry> {

    final WatchNode owner;

    EntryMapper(WatchNode owner) {
        this.owner = owner;
    }

    @Override
    public Entry apply(RegularFile x) {
        try {
            return new Entry(x);
        } catch (IOException ex) {
            // a Function may not throw checked exceptions, the caller unwraps it again
            throw new FsException(ex);
        }
    }
}
