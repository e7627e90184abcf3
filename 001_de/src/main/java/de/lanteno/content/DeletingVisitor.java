/*
 * Deletes every file, then each folder after its contents, the starting folder included. A failing
 * delete propagates, and visitError rethrows through SimpleVisitor.
 */
package de.lanteno.content;

class DeletingVisitor extends SimpleVisitor {
    @Override
    public VisitResult visitFile(RegularFile f) {
        f.delete();
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult postVisitFolder(Folder f) {
        f.delete();
        return VisitResult.CONTINUE;
    }
}
