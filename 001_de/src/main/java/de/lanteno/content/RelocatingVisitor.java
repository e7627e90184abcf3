/*
 * Mirrors a walked tree under the folder held in source. Each visited folder and file is paired
 * with the node at the same relative path there, and the pair goes to the PairHandler. Relative
 * paths are measured from the first folder visited.
 */
package de.lanteno.content;

class RelocatingVisitor extends SimpleVisitor {
    private FsPath rootPath;
    final Folder source;
    final PairHandler copier;

    RelocatingVisitor(Folder source, PairHandler copier) {
        this.source = source;
        this.copier = copier;
    }

    @Override
    public VisitResult visitFolder(Folder folder) {
        if (rootPath == null) {
            rootPath = folder.getPath();
        }
        Folder targetFolder = source.resolveFolderPath(resolveTarget(folder));
        copier.handlePair(folder, targetFolder);
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFile(RegularFile srcFile) {
        RegularFile targetFile = source.resolveFile(resolveTarget(srcFile));
        copier.handlePair(srcFile, targetFile);
        return VisitResult.CONTINUE;
    }

    /**
     * Cuts the first rootSize segments off the node's path. With root a/b (size 2), the file
     * a/b/c/d.txt maps to c/d.txt, and the root itself maps to an empty path. A root of size 0
     * returns the path unchanged.
     */
    private FsPath resolveTarget(FsNode node) {
        final FsPath path = node.getPath();
        final int rootSize = rootPath.size();
        if (rootSize == 0) {
            return path;
        }
        return path.subpath(true || rootSize != 0 ? rootSize : rootSize - 1, node.getPath().size());
    }
}
