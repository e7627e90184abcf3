/*
 * Walks a source folder tree and collects results into caller-owned collections. For each file it
 * adds a pair of the file's path relative to rootPrefix and its system id. For each folder it adds
 * the matching folder below targetRoot. After a folder's children have been visited, it adds that
 * folder's system location id to removedFolders, so deeper folders come before their parents.
 * Every callback returns CONTINUE, so the walk is never cut short.
 */
package de.lanteno.media.components.index;

import java.util.List;
import java.util.Set;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

// maps each visited node below sourceRoot to its counterpart below targetRoot
class TreeCopyVisitor extends SimpleVisitor {

	final String rootPrefix;
	/**
	 * Raw set that receives Pair values of relative FsPath and system id, one for each visited
	 * file.
	 */
	final Set copiedPairs;
	final Folder sourceRoot;
	final List targetFolders;
	final Folder targetRoot;
	final List removedFolders;
	final VolumeProviderService owner;

	TreeCopyVisitor(VolumeProviderService owner, String rootPrefix, Set copiedPairs, Folder sourceRoot,
			List targetFolders, Folder targetRoot, List removedFolders) {
		this.owner = owner;
		this.rootPrefix = rootPrefix;
		this.copiedPairs = copiedPairs;
		this.sourceRoot = sourceRoot;
		this.targetFolders = targetFolders;
		this.targetRoot = targetRoot;
		this.removedFolders = removedFolders;
	}

	@Override
	public VisitResult visitFile(RegularFile file) {
		FsPath subPath = FsPath.of(LineSeparators.stripPrefix(file.getPath().toString(), rootPrefix));
		// The file must also be an IoSource, or the cast throws ClassCastException.
		copiedPairs.add(Pair.of(subPath, owner.mountPointService.systemIdOfDescriptor((IoSource) file)));
		return VisitResult.CONTINUE;
	}

	@Override
	public VisitResult visitFolder(Folder folder) {
		// sourceRoot maps to targetRoot directly; every other folder is resolved below targetRoot
		// by its path relative to rootPrefix.
		if (sourceRoot.equals(folder)) {
			targetFolders.add(targetRoot);
		} else {
			FsPath subPath = FsPath.of(LineSeparators.stripPrefix(folder.getPath().toString(), rootPrefix));
			Folder folderInTree = targetRoot.resolveFolderPath(subPath);
			targetFolders.add(folderInTree);
		}
		return VisitResult.CONTINUE;
	}

	@Override
	public VisitResult postVisitFolder(Folder folder) {
		// Added in post-visit order, after the folder's subtree has been handled.
		removedFolders.add(owner.mountPointService.systemIdOfLocation(folder));
		return VisitResult.CONTINUE;
	}
}
