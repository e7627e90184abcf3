/*
 * Copies or moves a list of local files into a target folder as one scheduled job. start first
 * resolves a target for each file, asking the ConflictResolver whenever a name is already taken.
 * It then submits a job that builds TransferSteps, sums their weights, and runs them in order
 * while publishing activity events. Files are copied per entry, or, for moves within one
 * filesystem, renamed or replaced whole. File locks from the LockFactory are taken in path order.
 * An instance runs start only once.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.CopyOperation;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.InputSource2;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Task;
import de.lanteno.content.TreeOperations;
import de.lanteno.file.FileHelper;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.lock.LockFactory;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.scheduling.ResultCancellationException;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.scheduling.TaskFuture;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceTransfer
{
	/**
	 * Activity type passed to the ActivityDescriptor of every transfer.
	 */
	public static final String TRANSFER_TYPE = "Transfer";
	
	private final SchedulerService scheduler;
	final VolumeService store;
	final EventBroker eventBus;
	private final MediaCacheManager index;
	/**
	 * Read/write locks keyed by File, obtained from the registry's factory for File.
	 */
	private final LockFactory<File> fileLocks;
	
	public static interface ConflictResolver
	{
		/**
		 * Returns the task that yields the target to copy/move <code>file</code> onto, or <code>null</code> if the transfer should be aborted.
		 *
		 * @param file
		 * @param conflict
		 * @return
		 */
		FileCopyTask resolve(File file, FileObject conflict);
	}
	
	/**
	 * Checked signal that the conflict resolver declined. Only start catches it.
	 */
	private static class AbortException extends Exception
	{
		
	}

	final Logger log = LoggerFactory.getLogger(getClass().getName());
	
	private final ConflictResolver conflictResolver;
	/**
	 * Told about sources just before RenameStep and ReplaceStep move them. The constructor
	 * substitutes a no-op for null, so this field is never null.
	 */
	private @Nonnull final Consumer<Collection<? extends FileObject>> removedListener;

	/**
	 * Read and set only inside the synchronized start.
	 */
	private boolean started = false;

	private AtomicInteger total = new AtomicInteger();
	
	public ResourceTransfer(SchedulerService scheduler, VolumeService store, EventBroker eventBus, MediaCacheManager index, LockFactoryRegistry lockFactories, ConfigLoader config, ConflictResolver resolver, Consumer<Collection<? extends FileObject>> removedListener)
	{
		this.scheduler = scheduler;
		this.store = store;
		this.eventBus = eventBus;
		this.index = index;
		this.fileLocks = lockFactories.factoryFor(File.class);
		this.conflictResolver = resolver;
		this.removedListener = (removedListener != null ? removedListener : folders -> {});
	}
	
	/**
	 * synchronized makes the check and set of started atomic, so a second call fails checkState.
	 * Returns the job's future, which fails with the IOException of a failing step.
	 */
	public synchronized Future<Void> start(final List<File> files, final Folder target, final boolean copy)
	{
		log.debug((copy ? "copying" : "moving") + " {} to {}", files, target);
		
		Preconditions.checkState(!started, "Copier can only be used once");

		started = true;
		
		// Holds the number of requested files, even if resolution stops early.
		total.set(files.size());
		
		// resolve the targets (and conflicts) first ...
		final ArrayList<FileObject> targets = new ArrayList<>();
		// Files left without an entry, because resolution stopped, are never transferred.
		Map<File, FileObject> targetByFile = new HashMap<>();
		
		for(File file : files)
		{
			FileObject targetObject;

			try
			{
				targetObject = resolveTarget(target, file, targets);
			}
			catch(AbortException ex)
			{
				// An abort stops resolution but not the job. With files [a, b, c] and the resolver
				// returning null for b, only a is transferred and c is never looked at.
				break;
			}
			
			// A null target may be stored here; the job skips it.
			targetByFile.put(file, targetObject);
		}
		
		// ... then create a job that runs the transfer
		
		final Holder<ActivityDescriptor> holder = new Holder<>();
		
		// Counted down only after the holder is filled and the scheduled event is published, so
		// the started event always follows the scheduled one.
		final CountDownLatch latch = new CountDownLatch(1);
		
		Scheduler jobScheduler = scheduler.getScheduler();
		
		String targetName;
		
		// A root target has no useful folder name, so the description shows the provider's display
		// name instead.
		if(Path2.ROOT.equals(target.getPath()))
			targetName = target.getProvider().getDisplayName();
		else
			targetName = target.getName();
		
		String description = Translator.format("Transfer.Job.Description." + ((copy) ? "Copy" : "Move"), files.size(), targetName);
		
		TaskFuture<Void> copyFuture = jobScheduler.submit(new Callable<Void>()
		{
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public Void call() throws Exception
			{
				// wait until the activity has been registered
				latch.await();
				
				List<TransferStep> steps = Lists.newArrayList();
				
				ActivityDescriptor activity = holder.get();
				
				eventBus.publish(ActivityEventFactory.started(activity.getId()));
				
				try
				{
					for(File file : files)
					{
						FileObject targetObject = targetByFile.get(file);
						
						if(targetObject == null)
							continue;

						// When isFile() is false, the target folder is created and indexed.
						// Otherwise it is emptied first.
						if(file.isDirectory())
						{
							Folder targetFolder = FileObject.toFolder(targetObject);

							if(!targetFolder.isFile())
							{
								targetFolder.mkdirs();
								store.indexResources(Collections.singleton(targetFolder));
							}
							else
							{
								// overwrite by emptying, later resources will override
								targetFolder.copyTo(TreeOperations.deleteAll());
							}

							Folder sourceFolder = store.getFolder(file);
							
							// Copying flattens the folder tree into one step per file, plus a step
							// for each target folder that is not there yet.
							if(copy)
							{
								collectSteps(steps, sourceFolder, targetFolder, false);
							}
							else
							{
								FileSystemIdentity sourceFs = sourceFolder.attribute(FileSystemIdentity.class);
								FileSystemIdentity targetFs = targetFolder.attribute(FileSystemIdentity.class);
								
								// Different FileSystemIdentity ids mean the move must copy each
								// file and delete its source. The same id lets a single
								// ReplaceStep move the whole folder.
								if(!sourceFs.getId().equals(targetFs.getId()))
								{
									// cross-filesystem move
									log.debug("cross filesystem move {}->{}", sourceFolder, targetFolder);
									collectSteps(steps, sourceFolder, targetFolder, true);
								}
								else
								{
									steps.add( new ReplaceStep(sourceFolder, targetFolder) );
								}
							}
						}
						else
						{
							Entry sourceFile = store.getResource(file);
							Entry targetFile = FileObject.toEntry(targetObject);
							
							// A plain file becomes one step. Copying, and moving across
							// filesystems, go through FileTransferStep, and a move within one
							// filesystem uses RenameStep.
							if(copy)
							{
								steps.add( new FileTransferStep(sourceFile, targetFile, false) );
							}
							else
							{
								FileSystemIdentity sourceFs = sourceFile.attribute(FileSystemIdentity.class);
								FileSystemIdentity targetFs = targetFile.attribute(FileSystemIdentity.class);
								
								if(!sourceFs.getId().equals(targetFs.getId()))
								{
									// cross-filesystem move
									
									log.debug("cross filesystem move {}->{}", sourceFile, targetFile);

									steps.add( new FileTransferStep(sourceFile, targetFile, true) );
								}
								else
								{
									steps.add( new RenameStep(sourceFile, targetFile) );
								}
							}
						}
					}
				
					// Progress is measured in weight units. For example, files of 3,000,000 and
					// 1,000,000 units plus one folder step give a total of 4,000,001.
					long weightSum = 0;
					
					for(TransferStep step: steps)
						weightSum += step.weight();

					final long totalWeight = weightSum;
					
					// A one-element array so the anonymous progress listener can update the
					// running total.
					final long[] completed = new long[1];
					
					for(TransferStep step: steps)
					{
						// An interrupt is noticed only between steps. A step already running
						// finishes first.
						if(Thread.currentThread().isInterrupted())
							throw new ResultCancellationException();
						
						if(step instanceof FileTransferStep)
						{
							final FileTransferStep fStep = (FileTransferStep) step;
							
							final long stepStart = completed[0];
							final long stepEnd = stepStart + fStep.weight();
							
							fStep.runWithListener(new CopyOperation.ProgressAdapter()
							{
								// Starts at the step's base, so the first report waits for more
								// than 1,000,000 units within this step.
								private long lastReported = completed[0];
								
								@Override
								public void onProgress(InputSource2 source, OutputSink target, long written)
								{
									// written counts from the start of this step, so it is offset
									// by the weight completed before it.
									completed[0] = stepStart + written;
									
									// report only after more than 1000000 further units of progress
									if((completed[0] - lastReported) > 1000000)
									{
										lastReported = completed[0];
										
										eventBus.publish(ActivityEventFactory.progress(activity.getId(), 100.0 * completed[0] / totalWeight));
									}
								}
							});
							
							// Counts the step's full weight, whatever the listener last saw. A
							// 500,000-unit file therefore shows progress only through the report
							// after the step.
							completed[0] = stepEnd;
						}
						else
						{
							step.execute();
							
							completed[0] += step.weight();
						}
						
						// Published after every step, so even steps without byte progress move the
						// bar.
						eventBus.publish(ActivityEventFactory.progress(activity.getId(), 100.0 * completed[0] / totalWeight));
					}
					
					eventBus.publish(ActivityEventFactory.ended(activity.getId()));
				}
				catch(IOException ex)
				{
					eventBus.publish(ActivityEventFactory.failed(activity.getId(), Throwables.getStackTraceAsString(ex)));
					
					throw ex;
				}
				
				return null;
			}
		});

		// Built after submit because it wraps copyFuture. The target folder is listed as the
		// output resource.
		ActivityDescriptor activity = new ActivityDescriptor(copyFuture, description, TRANSFER_TYPE, ImmutableMap.of("outputResources", ImmutableList.of(target)));
		
		holder.setValue(activity);
		
		eventBus.publish(ActivityEventFactory.scheduled(activity));
		
		latch.countDown();
		
		return copyFuture;
	}

	/**
	 * Walks source and target trees in pairs. Each file pair becomes a FileTransferStep, and each
	 * target folder whose isFile() is false becomes a DeleteStep, which creates it when run.
	 */
	final void collectSteps(final List<TransferStep> steps, Folder source, Folder target, final boolean deleteSource)
	{
		source.copyTo(TreeOperations.copyTreeWithVisitor(target, new TreeOperations.AbstractPairVisitor()
		{
			@Override
			protected void visitFilePair(Entry source, Entry target)
			{
				steps.add(new FileTransferStep(source, target, deleteSource));
			}
			
			@Override
			protected void visitFolderPair(Folder source, Folder target)
			{
				// target folders that are missing are created when the steps run
				if(!target.isFile())
					steps.add(new DeleteStep(target));
			}
		}));
	}
	
	/**
	 * Locks are taken in path order, so transfers in opposite directions cannot deadlock.
	 */
	private static void lockInPathOrder(File src, Lock srcLock, File dst, Lock dstLock)
	{
		// File.compareTo orders by path name. For a transfer from /a/x to /b/x and another from
		// /b/x to /a/x, both lock /a/x first, so neither holds one lock while waiting for the
		// other.
		boolean srcFirst = src.getAbsoluteFile().compareTo(dst.getAbsoluteFile()) <= 0;
		(srcFirst ? srcLock : dstLock).lock();
		(srcFirst ? dstLock : srcLock).lock();
	}
	
	/**
	 * The private constructor limits subclasses to classes nested in ResourceTransfer. Any step
	 * without its own weight counts as 1.
	 */
	abstract class TransferStep
	{
		private TransferStep()
		{
		}
		
		public long weight()
		{
			return 1;
		}
		
		public abstract void execute();
	}
	
	class FileTransferStep extends TransferStep
	{
		private final Entry source;
		private final Entry target;
		private final boolean deleteSource;

		FileTransferStep(Entry source, Entry target, boolean deleteSource)
		{
			this.source = source;
			this.target = target;
			this.deleteSource = deleteSource;
		}
		
		public boolean isDeleteSource()
		{
			return deleteSource;
		}
		
		@Override
		public long weight()
		{
			// Measured in the same units as the written counts the copy listener reports, which
			// keeps the progress percentage consistent.
			return source.getSize();
		}
		
		@Override
		public void execute()
		{
			runWithListener(null);
		}
		
		/**
		 * SneakyThrows lets the checked IOExceptions below escape undeclared, so the job's
		 * IOException handler receives them.
		 */
		@SneakyThrows
		public void runWithListener(CopyOperation.CopyOption copyListener)
		{
			File src = FileHelper.contentToFile((ChannelSource) source);
			// A source that is deleted afterwards is locked for writing, so no reader sees it go.
			Lock srcLock = deleteSource ? fileLocks.lockFor(src).writeLock() : fileLocks.lockFor(src).readLock();
			
			File dst = FileHelper.contentToFile((ChannelSource) target);
			Lock dstLock = fileLocks.lockFor(dst).writeLock();
		
			Task task;
			
			{
				// The copy task is prepared before the locks are taken, so only reading
				// timestamps, copying and indexing run under them.
				CopyOperation copy = store.compareResources(source, target);
				
				if(copyListener != null)
					copy.setListener(copyListener);
				
				task = copy.createTask();
			}
			
			lockInPathOrder(src, srcLock, dst, dstLock);

			FileTimestampUtils.Timestamps srcTimestamps;
			
			try
			{
				// A failure here comes before the try whose finally unlocks, so the locks are
				// released by hand before rethrowing.
				srcTimestamps = (src.isFile()) ? FileTimestampUtils.readTimestamps(src) : null;
			}
			catch(Throwable ex)
			{
				srcLock.unlock();
				dstLock.unlock();
				throw ex;
			}
			
			try
			{
				// copy (for cross-filesystem moves the source is deleted afterwards)
				
				task.run();
				
				// The copied target is indexed before any source is deleted.
				store.indexResources(store.listItems(dst));
				
				if(deleteSource)
				{
					// Metadata follows the file to its target before the source goes away.
					index.moveMetadata((ChannelSource) source, (ChannelSource) target);
					
					log.debug("deleting {}", source);
					
					// A failed delete is only logged. The source stays indexed and the step still
					// succeeds.
					if(!src.delete())
					{
						log.warn("Cannot delete move source {}", source);
					}
					else
					{
						store.unindexResources(store.listFiles(src));
					}
				}
			}
			catch(Exception ex)
			{
				if(!dst.exists())
				{
					throw new IOException("Could not create target file", ex);
				}
				else
				{
					if(deleteSource && src.exists())
						throw new IOException("Could not delete source file for move operation",ex);
					else
						throw new IOException("Error moving metadata", ex);
				}
			}
			finally
			{
				// restore the source timestamps on the target, even if the transfer failed
				
				try
				{
					if(srcTimestamps != null)
						FileTimestampUtils.applyTimestamps(dst, srcTimestamps.getCreated(), srcTimestamps.getLastModified(), srcTimestamps.getLastAccessed());
				}
				finally
				{
					srcLock.unlock();
					dstLock.unlock();
				}
			}
		}
	}
	
	/**
	 * Same-filesystem move of one entry. Both files are write-locked, in path order. The removed
	 * listener is told about the source before the store registers src as the target.
	 */
	class RenameStep extends TransferStep
	{
		private final Entry source;
		private final Entry target;

		RenameStep(Entry source, Entry target)
		{
			this.source = source;
			this.target = target;
		}

		@Override
		public void execute()
		{
			File src = FileHelper.contentToFile((ChannelSource) source);
			Lock srcLock = fileLocks.lockFor(src).writeLock();
			
			File dst = FileHelper.contentToFile((ChannelSource) target);
			Lock dstLock = fileLocks.lockFor(dst).writeLock();
			
			lockInPathOrder(src, srcLock, dst, dstLock);
			
			// Starts as null, so the finally block skips timestamps if reading them throws.
			FileTimestampUtils.Timestamps srcTimestamps = null;
			
			try
			{
				srcTimestamps = (src.isFile()) ? FileTimestampUtils.readTimestamps(src) : null;
				
				removedListener.accept(Collections.singleton(source));

				// No bytes are copied here. The store registers src under the target entry.
				store.registerFile(src, target);

			}
			finally
			{
				try
				{
					if(srcTimestamps != null)
						FileTimestampUtils.applyTimestamps(FileHelper.contentToFile((ChannelSource) target), srcTimestamps.getCreated(), srcTimestamps.getLastModified(), srcTimestamps.getLastAccessed());
				}
				finally
				{
					srcLock.unlock();
					dstLock.unlock();
				}
			}
		}
	}

	/**
	 * Creates a target folder that collectSteps found missing, and indexes it. The check is
	 * repeated at run time because an earlier step may already have created it.
	 */
	private class DeleteStep extends TransferStep
	{
		private final Folder folder;
		
		private DeleteStep(Folder folder)
		{
			this.folder = folder;
		}
		
		@Override
		public void execute()
		{
			if(!folder.isFile())
			{				
				folder.mkdirs();
				store.indexResources(Collections.singleton(folder));
			}
		}
	}
	
	/**
	 * Weighs 1 however large the folder is, so a whole-folder move advances progress by a single
	 * unit.
	 */
	class ReplaceStep extends TransferStep
	{
		private final Folder source;
		private final Folder target;

		ReplaceStep(Folder source, Folder target)
		{
			this.source = source;
			this.target = target;
		}

		@Override
		public void execute()
		{
			// The listener hears about the source before copyFolder replaces the target.
			removedListener.accept(Collections.singleton(source));
			
			store.copyFolder(source, target, FileObject.CopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Looks for a name clash first among the target's existing children, then among targets
	 * already resolved in this transfer. Any clash goes to the conflict resolver; without one, a
	 * new file or folder handle is made. For example, two files named a.jpg from different folders
	 * make the second clash with the first one's target.
	 */
	private FileObject resolveTarget(Folder target, File file, final List<FileObject> targetObjects) throws AbortException
	{
		String name = file.getName();
		FileObject resolved = target.resolve(name);
		
		if(resolved == null)
		{
			// fall back to targets already resolved in this transfer
			for(FileObject existing: targetObjects)
			{
				if(file.getName().equals(existing.getName()))
					resolved = existing;
			}
		}
		
		if(resolved != null)
		{
			resolved = resolve(file, resolved);
		}
		else
		{
			if(file.isDirectory())
				resolved = target.resolveFolder(name);
			else
				resolved = target.resolveFile(name);
		}
		
		// Recording non-null results lets later files with the same name clash with them.
		if(resolved != null)
			targetObjects.add(resolved);
		
		return resolved;
	}
	
	/**
	 * A null task from the resolver becomes AbortException. Otherwise the task is run at once and
	 * its result becomes the target.
	 */
	private FileObject resolve(File file, FileObject targetObject) throws AbortException
	{
		FileCopyTask future = conflictResolver.resolve(file, targetObject);
		
		if(future == null)
			throw new AbortException();
		else
			return future.execute();
	}
}
