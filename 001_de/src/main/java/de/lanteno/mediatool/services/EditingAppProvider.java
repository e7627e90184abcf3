/*
 * Service contract for finding the editing applications able to handle given files, and for
 * exporting file-system nodes one at a time or as a batch.
 */
package de.lanteno.mediatool.services;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;

import java.util.List;

public interface EditingAppProvider extends ThrowingTask {

    List<EditingApplication> findApplications(RegularFile file);
    List<EditingApplication> findApplications(Iterable<RegularFile> files);

    void exportTo(FsNode file);
    void exportAll(Iterable<FsNode> files);
}
