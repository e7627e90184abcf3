/*
 * Walks a source folder tree and fills three caller-supplied collections in visit order. For each
 * file it records its path relativized against pathSuffix, paired with its device id. For each
 * folder it records the target folder it maps to on entry and its device id on exit. Device ids
 * come from the owner's mountPoints.
 */
package de.lanteno.media.components.index;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.resources.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.util.List;
import java.util.Set;

class CopyTreeVisitor extends ResourceVisitor {
  final String pathSuffix;
  final Set results;
  final Folder rootFolder;
  final List folders;
  final Folder targetFolder;
  final List targets;
  final VolumeProviderService owner;
  
  CopyTreeVisitor(VolumeProviderService owner, String pathSuffix, Set results, Folder rootFolder, List folders, Folder target,
                  List targets) {
    this.owner = owner;
    this.pathSuffix = pathSuffix;
    this.results = results;
    this.rootFolder = rootFolder;
    this.folders = folders;
    targetFolder = target;
    this.targets = targets;
  }
  
  @Override
  public VisitResult visitFile(RegularFile file) {
    // The stored path is the file path relativized against pathSuffix, paired with the file's
    // device id.
    final FsPath relativePath =
      FsPath.of(LineSeparators.relativize(file.getPath().toString(), pathSuffix));
    results.add(Pair.of(relativePath,
                                                                          owner.mountPoints.getDeviceForDescriptor((IoSource) file)));
    return VisitResult.CONTINUE;
  }
  
  @Override
  public VisitResult preVisitFolder(Folder folder) {
    // The root folder maps to the target folder itself; every other folder maps to the target
    // subfolder at its relative path.
    if (rootFolder.equals(folder)) {
        folders.add(targetFolder);
        return VisitResult.CONTINUE;
    }
    
    final FsPath relativePath =
      FsPath.of(LineSeparators.relativize(folder.getPath().toString(), pathSuffix));
    final Folder child = targetFolder.getSubfolder(relativePath);
    folders.add(child);
    return VisitResult.CONTINUE;
  }
  
  @Override
  public VisitResult postVisitFolder(Folder folder) {
      
      // Runs after a folder's contents have been visited, so its device id lands in targets after
      // those of its subfolders.
      targets.add(owner.mountPoints.getDeviceForEntry(folder));
      return VisitResult.CONTINUE;
  }
}
