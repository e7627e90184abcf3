/*
 * Deletes the contents of a cache folder tree: visitFile removes each regular file, and folders
 * are removed only in postVisitFolder, never in preVisitFolder. A failed delete is logged as a
 * warning through the cache's logger and is not rethrown. Every callback returns CONTINUE, so one
 * failure never stops the walk.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.storage.FileVisitor;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;

import java.io.IOException;

class CacheDeleteVisitor implements FileVisitor {

	final MediaCache cache;

	CacheDeleteVisitor(final MediaCache cache) {
		this.cache = cache;
	}

	@Override
	public VisitResult visitFile(final RegularFile file) {
		try {
			cache.logger.debug("deleting cache item: {}", file.getName());
			file.delete();
		} catch (IOException e) {
			cache.logger.warn("failed deleting item", e);
		}

		return VisitResult.CONTINUE;
	}

	/**
	 * An entry that could not be visited is skipped silently, and the walk goes on with the next
	 * one.
	 */
	@Override
	public VisitResult visitFileFailed(final IOException error) {
		return VisitResult.CONTINUE;
	}

	@Override
	public VisitResult postVisitFolder(final Folder folder) {
		try {
			cache.logger.debug("deleting cache folder: {}", folder.getName());
			folder.delete();
		} catch (IOException e) {
			cache.logger.warn("failed deleting folder", e);
		}

		return VisitResult.CONTINUE;
	}

	@Override
	public VisitResult preVisitFolder(final Folder folder) {
		return VisitResult.CONTINUE;
	}

}
