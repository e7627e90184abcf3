/*
 * Runs one transfer step for a regular file; CopyTask uses it for a move that stays within one
 * mount. It write-locks both files in path order and reads the source's timestamps. It then
 * notifies the change listener about the source and has the index attach the source file to the
 * target node. Afterwards it copies the source timestamps onto the target file and releases both
 * locks, even when a step throws.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.FileTimestamps;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.locks.Lock;

class CopyObject
	extends TransferAction
{
	private final RegularFile source;
	private final RegularFile target;
	final FileCopier copier;

	CopyObject(FileCopier copier,
	           RegularFile source, RegularFile target)
	{
		super(copier);
		this.copier = copier;
		this.source = source;
		this.target = target;
	}

	@Override
	public void run()
	{
		File sourceFile = FileUtils.fromContent((IoSource) source);
		Lock sourceLock = copier.locks.lockFor(sourceFile).writeLock();
		File targetFile = FileUtils.fromContent((IoSource) target);
		Lock targetLock = copier.locks.lockFor(targetFile).writeLock();
		// The locks are taken here and not in the constructor, so a queued action holds nothing
		// until it runs.
		FileCopier.lockInPathOrder(sourceFile, sourceLock, targetFile, targetLock);
		// Stays null when the source is not a plain file, and then the timestamp restore below is
		// skipped.
		FileTimestamps sourceTime = null;
		try
		{
			if (sourceFile.isFile())
			{
				sourceTime = FileTimestampUtils.readFileTimestamps(sourceFile);
			}
			copier.changeListener.accept(Collections.singleton(source));
			copier.indexControl.attachFile(sourceFile, target);
		}
		finally
		{
			try
			{
				// Runs even if attachFile threw, because it sits in the finally block.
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
				// The unlocks sit in an inner finally, so a failing timestamp write still releases
				// both locks.
				sourceLock.unlock();
				targetLock.unlock();
			}
		}
	}
}
