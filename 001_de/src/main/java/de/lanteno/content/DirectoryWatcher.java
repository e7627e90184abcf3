/*
 * Watches registered folders or single files for chosen event kinds and hands out collected events
 * through pollEvents.
 */
package de.lanteno.content;

import java.io.Closeable;
import java.util.List;

public interface DirectoryWatcher extends Closeable {

    void register(Folder dir, WatchDepth depth, WatchEventKind... events);

    void registerFile(RegularFile file, WatchEventKind... events);

    List<WatchEvent2> pollEvents();

    @Override
    void close();
}
