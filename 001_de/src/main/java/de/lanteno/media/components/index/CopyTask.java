/*
 * Executes one scheduled copy or move of a list of files into their resolved target nodes. Once
 * the latch opens, it reads the activity descriptor and turns each file into TransferAction
 * objects: folder creation, per-file MoveWithMetadata, a whole-folder MoveFolder or a same-mount
 * CopyObject. It sums their sizes, then runs the actions in order and posts started, progress,
 * ended or failed events on the copier's event bus. Byte progress inside a MoveWithMetadata is fed
 * through a ProgressTracker that shares the done counter.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Visitors;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.scheduling.ResultCancellationException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

class CopyTask
	implements Callable<Void>
{
	final CountDownLatch latch;
	final Holder<ActivityDescriptor> holder;
	final List<File> files;
	final Map<File, FsNode> nodesByFile;
	final boolean copy;
	final FileCopier copier;

	CopyTask(FileCopier copier, CountDownLatch latch, Holder<ActivityDescriptor> holder,
	         List<File> files,
	         Map<File, FsNode> nodesByFile, boolean copy)
	{
		this.copier = copier;
		this.latch = latch;
		this.holder = holder;
		this.files = files;
		this.nodesByFile = nodesByFile;
		this.copy = copy;
	}

	@Override
	public Void call()
		throws Exception
	{
		// Blocks until FileCopier.transfer has stored the descriptor in the holder, so
		// holder.get() below never runs before the value is set, and the scheduled event comes
		// before started.
		latch.await();

		List<TransferAction> actions = Lists.newArrayList();
		ActivityDescriptor descriptor = holder.get();
		copier.eventBus.post(ActivityEvents.started(descriptor.getId()));
		try
		{

			for (File sourceFile : files)
			{
				FsNode targetNode = nodesByFile.get(sourceFile);
				// A file has no target node when resolution stopped before it or resolved it to
				// null; such files are skipped without any event.
				if (targetNode == null)
				{
					continue;
				}
				if (sourceFile.isDirectory())
				{
					Folder targetFolder = FsNode.toDirectory(targetNode);
					if (!targetFolder.exists())
					{
						targetFolder.create();
						copier.indexControl.addMetadata(Collections.singleton(targetFolder));
					}
					else
					{
						// An existing target folder is first passed through the deleting visitor,
						// before the source tree is copied into it.
						targetFolder.accept(Visitors.createDeletingVisitor());
					}
					Folder sourceFolder = copier.indexControl.getFolderForFile(sourceFile);
					// Copying walks the tree with delete false, which yields CreateFolder actions
					// and non-moving MoveWithMetadata actions.
					if (copy)
					{
						copier.walkTree(actions, sourceFolder, targetFolder, false);
					}
					else
					{
						// Moves compare mount point UUIDs. Across mounts, the tree is walked with
						// delete true, so each file is copied and then removed. Within one mount,
						// a single MoveFolder hands the whole folder to the index.
						if (!sourceFolder	.adaptTo(MountPath.class)
											.getMountName()
											.equals(targetFolder.adaptTo(MountPath.class)
											                    .getMountName()))
						{
							copier.log.debug("cross filesystem move {}->{}",
							                 sourceFolder,
							                 targetFolder);
							copier.walkTree(actions, sourceFolder, targetFolder, true);
						}
						else
						{
							actions.add(new MoveFolder(copier,
							                           sourceFolder, targetFolder));
						}
					}
				}
				else
				{
					RegularFile sourceItem = copier.indexControl.getItemForFile(sourceFile);
					RegularFile targetItem = FsNode.toFile(targetNode);
					// For a plain copy, a file always goes through MoveWithMetadata with move
					// false, even on the same mount.
					if (copy)
					{
						actions.add(new MoveWithMetadata(copier,
						                                 sourceItem, targetItem, false));
					}
					else
					{
						if (!sourceItem	.adaptTo(MountPath.class)
										.getMountName()
										.equals(targetItem.adaptTo(MountPath.class)
										                  .getMountName()))
						{
							copier.log.debug("cross filesystem move {}->{}",
							                 sourceItem,
							                 targetItem);
							actions.add(new MoveWithMetadata(copier,
							                                 sourceItem, targetItem, true));
						}
						else
						{
							// Same-mount file moves use CopyObject, which calls the index's
							// attachFile instead of running a CopyJob.
							actions.add(new CopyObject(copier, sourceItem,
							                           targetItem));
						}
					}
				}
			}

			// The total is weighted by getSize: 1 per folder or index action, and the source's
			// byte size per MoveWithMetadata. Example: one CreateFolder plus a 3,000,000-byte file
			// gives a total of 3,000,001.
			long totalSize = 0;
			for (TransferAction action : actions)
			{
				totalSize += action.getSize();
			}
			final long total = totalSize;
			// Held in an array so that ProgressTracker can update the same counter from inside the
			// copy callback.
			final long[] done = new long[] { 0 };
			for (TransferAction action : actions)
			{
				// Cancellation is checked only between actions; an interrupt ends the loop with
				// ResultCancellationException and no ended event.
				if (Thread.currentThread().isInterrupted())
				{
					throw new ResultCancellationException();
				}
				else if (action instanceof MoveWithMetadata)
				{
					MoveWithMetadata moveOperation = (MoveWithMetadata) action;
					final long start = done[0];
					final long end = done[0] + moveOperation.getSize();
					moveOperation.runWithProgress(new ProgressTracker(this,
					                                                  done, start,
					                                                  descriptor,
					                                                  total));
					// Set to the exact end afterwards, so the counter is right even if the
					// tracker's last callback reported fewer bytes.
					done[0] = end;
				}
				else
				{
					action.run();
					done[0] += action.getSize();
				}
				// Posted after every action. Example: done 1 of a total of 3,000,001 reports about
				// 0.00003 percent, and the last action brings it to 100.
				copier.eventBus.post(ActivityEvents.progress(descriptor.getId(),
				                                             100D * done[0] / total));
			}
			copier.eventBus.post(ActivityEvents.ended(descriptor.getId()));
		}
		catch (IOException e)
		{
			// Only an IOException posts a failed event with its stack trace; it is then rethrown,
			// so the task's future fails as well.
			copier.eventBus.post(ActivityEvents.failed(descriptor.getId(),
			                                           Throwables.getStackTraceAsString(e)));
			throw e;
		}
		return null;
	}
}
