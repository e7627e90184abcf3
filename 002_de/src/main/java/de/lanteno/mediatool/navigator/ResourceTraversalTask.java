/*
 * Gathers removed resources and reports them to the owner's media model. Non-folder resources go
 * straight into a list. Folders are walked by a TraversalVisitor, which publishes batches into the
 * same list as it goes. Whatever remains in the list is published in the finally block, so the
 * last batch is sent even if the loop throws.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.util.ArrayList;

class ResourceTraversalTask implements Runnable {

  final Iterable<? extends RegularFile> resources;
  final AbstractDropHandler owner;

  ResourceTraversalTask(AbstractDropHandler owner,
      Iterable<? extends RegularFile> resources) {
    this.owner = owner;
    this.resources = resources;
  }

  @Override
  public void run() {
    ArrayList<RegularFile> paths = new ArrayList<>();

    try {
      for (RegularFile file : resources) {

        if (file instanceof Folder) {
          Folder folder = (Folder) file;
          try {
            folder.accept(new TraversalVisitor(this, paths));
          } catch (IOException ex) {
            // A folder whose walk fails is logged and skipped, so the remaining resources are
            // still handled.
            owner.logger.error("unable to traverse resource " + file.getName(), ex);
          }
        } else if(file instanceof RegularFile) {
          paths.add(file);
        }
      }

    } finally {
      try {
        owner.mediaModel.publishPathRemovals(paths);
      } catch (IOException ex) {
        owner.logger.error("unable to notify resource removed events", ex);
      }
    }
  }
}
