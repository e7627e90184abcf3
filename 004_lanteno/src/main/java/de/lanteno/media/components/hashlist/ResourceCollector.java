/*
 * Walks the source tree for OffloadTask, sorting visited folders and files into collected and
 * ignored lists by the two filters and summing collected file sizes.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.io.ResourceVisitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/** collects the resources to offload, skipping the filtered ones */
class ResourceCollector extends ResourceVisitor {

	final Predicate folderFilter;
	final List ignored;
	final List collected;
	final Predicate fileFilter;
	final AtomicLong totalSize;
	final Map failedFiles;
	final OffloadTask owner;

	ResourceCollector(OffloadTask owner, Predicate folderFilter, List ignored, List collected, Predicate fileFilter, AtomicLong totalSize, Map failedFiles) {
		this.owner = owner;
		this.folderFilter = folderFilter;
		this.ignored = ignored;
		this.collected = collected;
		this.fileFilter = fileFilter;
		this.totalSize = totalSize;
		this.failedFiles = failedFiles;
	}

	@Override
	public VisitResult visitFolder(Folder name) {
		// A rejected folder goes to ignored and returns SKIP; an accepted one is collected and
		// returns CONTINUE.
		if (!this.folderFilter.test(name)) {
			this.ignored.add(name);
			return VisitResult.SKIP;
		}
		this.collected.add(name);
		return VisitResult.CONTINUE;
	}

	@Override
	public VisitResult visitFile(RegularFile file) {
		if (!this.fileFilter.test(file)) {
			this.ignored.add(file);
			return VisitResult.SKIP;
		}
		try {
			// Size is read before adding, so a file whose size throws is recorded as failed, not
			// collected, and the walk still continues.
			this.totalSize.addAndGet(file.getSize());
			this.collected.add(file);
		} catch (IOException ioException) {
			this.failedFiles.put(file, ioException);
		}
		return VisitResult.CONTINUE;
	}
}
