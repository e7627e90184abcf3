/*
 * Factory for tree visitors and walk tasks. The copyTree variants end in a RelocatingVisitor that
 * mirrors the walked tree under the target. Null options become CopyOptions.builder(), wrapped in
 * a CopyAction. walkTree pairs a folder with a visitor in a DirectoryWalkTask.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public class Visitors {
    public static PairHandler createCopier(CopyOptions context) {
        // A null context fails here, rather than later when the first file pair is copied through
        // context.applyTo.
        Preconditions.checkNotNull(context);
        return new CopyAction(context);
    }

    public static Visitor copyTree(Folder target) {
        return copyTree(target, (CopyOptions) null);
    }

    public static Visitor copyTree(Folder target, CopyOptions options) {
        // Without options, the copies are made with none.
        return copyTree(target, createCopier(null == options ? CopyOptions.builder() : options));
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
