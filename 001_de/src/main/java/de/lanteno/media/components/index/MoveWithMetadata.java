/*
 * Action that copies one regular file through a CopyJob built by the index and registers the
 * target's metadata. When move is set, it also carries the cached metadata over, deletes the
 * source and drops its index entries. Locks are taken in path order around the copy and always
 * released, and the source's timestamps are copied to the target afterwards. Errors are rewrapped
 * as IOException, with a message chosen by which files still exist.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyJob;
import de.lanteno.content.IoSource;
import de.lanteno.content.TransferAdapter;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.FileTimestamps;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

class MoveWithMetadata
	extends TransferAction
{
	private final RegularFile source;
	private final RegularFile target;
	private final boolean move;
	final FileCopier copier;

	MoveWithMetadata(FileCopier copier,
	                 RegularFile source, RegularFile target, boolean move)
	{
		super(copier);
		this.copier = copier;
		this.source = source;
		this.target = target;
		this.move = move;
	}

	public boolean isMove()
	{
		return move;
	}

	@Override
	public long getSize()
	{
		// The progress weight is the source's byte size, so large files dominate the percentage.
		return source.getSize();
	}

	@Override
	public void run()
		throws IOException
	{
		// Without a listener, the copy runs with no progress callbacks.
		runWithProgress(null);
	}

	public void runWithProgress(TransferAdapter listener)
		throws IOException
	{
		File sourceFile = FileUtils.fromContent((IoSource) source);
		// Shared read lock on the source (exclusive when it is moved, so no reader sees it go) and
		// exclusive write lock on the target. Both are taken in path order, like in CopyObject, so
		// transfers in opposite directions cannot deadlock.
		Lock sourceLock = move ? copier.locks.lockFor(sourceFile).writeLock() : copier.locks.lockFor(sourceFile).readLock();
		File targetFile = FileUtils.fromContent((IoSource) target);
		Lock targetLock = copier.locks.lockFor(targetFile).writeLock();
		// The builder and the job are built before the locks are taken.
		CopyBuilder builder = copier.indexControl.resolveItem(source, target);
		if (listener != null)
		{
			builder.withListener(listener);
		}
		CopyJob task = builder.build();
		FileCopier.lockInPathOrder(sourceFile, sourceLock, targetFile, targetLock);
		FileTimestamps sourceTime;
		try
		{
			if (sourceFile.isFile())
			{
				sourceTime = FileTimestampUtils.readFileTimestamps(sourceFile);
			}
			else
			{
				sourceTime = null;
			}
		}
		catch (Throwable e)
		{
			// If reading the timestamps fails, the locks are released here, because the main
			// try/finally below has not started yet.
			sourceLock.unlock();
			targetLock.unlock();
			throw e;
		}
		try
		{
			task.run();
			// Indexes the metadata found for the new target file right after the copy.
			copier.indexControl.addMetadata(copier.indexControl.findMetadataByFile(targetFile));
			if (move)
			{
				copier	.metadataCache
						.moveMetadata((IoSource) source, (IoSource) target);
				copier.log.debug("deleting {}", source);
				// A failed delete only logs a warning and keeps the source's index entries; the
				// call still returns normally.
				if (!sourceFile.delete())
				{
					copier.log.warn("Cannot delete move source {}", source);
				}
				else
				{
					copier	.indexControl
							.removeItems(copier	.indexControl
							                .findItemsByFile(sourceFile));
				}
			}
		}
		catch (Exception e)
		{
			// The message depends on the state left behind. No target means the copy failed. A
			// move whose source still exists points at the delete step. Anything else is reported
			// as a metadata error.
			if (!targetFile.exists())
			{
				throw new IOException("Could not create target file", e);
			}
			else if (move && sourceFile.exists())
			{
				throw new IOException("Could not delete source file for move operation", e);
			}
			else
			{
				throw new IOException("Error moving metadata", e);
			}
		}
		finally
		{
			try
			{
				// Timestamps are restored even when the copy threw; if that write fails, the inner
				// finally still unlocks.
				if (sourceTime != null)
				{
					FileTimestampUtils.setFileTimestamps(targetFile,
					                                     sourceTime.getLastModifiedTime(),
					                                     sourceTime.getLastAccessTime(),
					                                     sourceTime.getCreationTime());
				}
			}
			finally
			{
				sourceLock.unlock();
				targetLock.unlock();
			}
		}
	}
}
