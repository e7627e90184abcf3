/*
 * Empties a tree while keeping its top folder. Files are deleted when visited and folders after
 * their contents, except the first folder this instance visited.
 */
package de.lanteno.content;

/**
 * delete everything except not if root itself
 */
class NonRootDeletingVisitor extends SimpleVisitor {
    /**
     * Set by the first visitFolder call and never reset, so one instance serves one walk.
     * postVisitFolder compares folders to it with equals.
     */
    private Folder root;

    @Override
    public VisitResult visitFolder(Folder folder) {
        if (root == null) {
            root = folder;
        }
        return super.visitFolder(folder);
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        file.delete();
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult postVisitFolder(Folder folder) {
        if (!root.equals(folder)) {
            folder.delete();
        }
        return VisitResult.CONTINUE;
    }
}
