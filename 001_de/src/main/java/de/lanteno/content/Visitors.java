package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public class Visitors {
    public static PairHandler createCopier(LoopPlaybackActionGroup context) {
        // The context is checked here because CopyAction stores it without a check.
        Preconditions.checkNotNull(context);
        return new CopyAction(context);
    }

    /**
     * Copies the walked tree under target, keeping paths relative to the first folder visited.
     */
    public static Visitor copyTree(Folder target) {
        return copyTree(target, (ChunkHolder) null);
    }

    public static Visitor copyTree(Folder target, ChunkHolder chunkHolder) {
        // Without a chunk holder, the default action group is used.
        LoopPlaybackActionGroup context = null == chunkHolder ?
                LoopPlaybackActionGroup.create() : LoopPlaybackActionGroup.create().with(chunkHolder);
        return copyTree(target, createCopier(context));
    }

    public static Visitor copyTree(Folder target, PairHandler pairHandler) {
        return new RelocatingVisitor(target, pairHandler);
    }

    public static Visitor createDeletingVisitor() {
        return new DeletingVisitor();
    }

    public static Visitor createNonRootDeletingVisitor() {
        return new NonRootDeletingVisitor();
    }

    public static Visitor createCountingVisitor() {
        return new PruneEmptyDirectories();
    }

    public static Visitor filterVisitor(Visitor decorated, Predicate<FsNode> filter) {
        return new FilteredVisitor(filter, decorated);
    }

    public static Task walkTree(Folder folder, Visitor visitor) {
        return new DirectoryWalkTask(folder, visitor);
    }
}
