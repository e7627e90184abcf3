/*
 * Sorts a node pair by the kind of the second node. A directory target is created when it is
 * absent, and a file pair goes to the subclass's handleFiles.
 */
package de.lanteno.content;

public abstract class AbstractPairHandler implements PairHandler {

    @Override
    public final void handlePair(FsNode a, FsNode b) {
        if (b.isDirectory()) {
            ensureExists(FsNode.toDirectory(a), FsNode.toDirectory(b));
        } else {
            handleFiles(FsNode.toFile(a), FsNode.toFile(b));
        }
    }

    protected void ensureExists(Folder dirA, Folder dirB) {
        if (!dirB.exists()) {
            dirB.create();
        }
    }

    protected abstract void handleFiles(RegularFile fileA, RegularFile fileB);
}
