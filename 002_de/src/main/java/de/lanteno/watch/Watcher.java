/*
 * Implements FileWatcher by keeping one WatchNode per registered folder and polling the nodes on
 * demand. register builds a node and touches it, so the node's baseline comes from folder times.
 * collectChanges gathers each node's diff. close drops the nodes, and after that register,
 * addFilter and collectChanges throw WatcherClosedException.
 */
package de.lanteno.watch;

import de.lanteno.storage.Change;
import de.lanteno.storage.ChangeType;
import de.lanteno.storage.FileWatcher;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.WatchMode;
import de.lanteno.storage.WatcherClosedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Watcher implements FileWatcher {

    private boolean closed = false;
    private List<WatchNode> nodes = new ArrayList<WatchNode>();

    @Override
    public void register(Folder dir, WatchMode mode, ChangeType... types) throws IOException {
        ensureOpen();
        WatchNode node = new WatchNode(dir, mode, types);
        node.touch();
        nodes.add(node);
    }

    @Override
    public void addFilter(RegularFile file, ChangeType... types) {
        ensureOpen();
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public List<Change> collectChanges() throws IOException {
        ensureOpen();
        List<Change> c = new ArrayList<Change>();
        for (WatchNode node : nodes) {
            List<Change> nodeChanges = node.diff();
            if (!nodeChanges.isEmpty()) {
                // Only nodes that reported something are touched; a node whose folder change
                // produced only filtered-out types keeps its old lastScan and rescans again next
                // time.
                node.touch();
                c.addAll(nodeChanges);
            }
        }
        // Returns null, not an empty list, when no node reported a change.
        return c.isEmpty() ? null : c;
    }

    @Override
    public void close() {
        closed = true;
        nodes = null;
    }

    private void ensureOpen() {
        if (closed) {
            throw new WatcherClosedException();
        }
    }
}
