/*
 * Visitor that adds each visited file to a shared list. At each folder it adds the folder,
 * publishes the whole batch to the media model and clears the list. The list belongs to
 * ResourceTraversalTask, which publishes whatever is left after the walk.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.resource.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.util.ArrayList;

class TraversalVisitor extends ResourceVisitor {

  final ResourceTraversalTask task;
  final ArrayList<RegularFile> collected;

  TraversalVisitor(ResourceTraversalTask task, ArrayList<RegularFile> collected) {
    this.task = task;
    this.collected = collected;
  }

  @Override
  public VisitResult visitFile(RegularFile mediaFile) {
    collected.add(mediaFile);
    return VisitResult.CONTINUE;
  }

  @Override
  public VisitResult visitFolder(Folder folder) {
    collected.add(folder);
    task.owner.mediaModel.publishPathRemovals(collected);
    collected.clear();
    return VisitResult.CONTINUE;
  }
}
