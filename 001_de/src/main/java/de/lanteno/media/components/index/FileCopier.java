/*
 * Entry point for a single copy or move of a list of local files into a target folder. transfer
 * resolves a target node for each file, submits a CopyTask to the scheduler and publishes an
 * activity descriptor for it. The task, its actions and TreeWalker then reach back into this
 * object's package-visible index control, event bus, metadata cache, per-file locks and change
 * listener. An instance accepts only one transfer call.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.lanteno.base.Holder;
import de.lanteno.support.events.EventBus;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Visitors;
import de.lanteno.e.LockFactory;
import de.lanteno.locks.KeyedLocks;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.scheduling.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCopier
{
	public static final String TRANSFER_LABEL = "Transfer";

	private final SchedulerService schedulerService;
	final IndexControl indexControl;
	final EventBus eventBus;
	final MediaMetadataCache metadataCache;
	/**
	 * Read/write locks keyed by File; every action of this copier takes its file locks from here,
	 * so work on the same file is serialized.
	 */
	final KeyedLocks<File> locks;
	final Logger log = LoggerFactory.getLogger(getClass().getName());
	private final ResolverFactory resolverFactory;
	@Nonnull
	final Consumer<Collection<? extends FsNode>> changeListener;
	private boolean started = false;
	private AtomicInteger pending = new AtomicInteger();

	public FileCopier(SchedulerService schedulerService, IndexControl indexControl,
	                  EventBus eventBus,
	                  MediaMetadataCache metadataCache, LockFactory lockFactory,
	                  CustomConfigLoader config,
	                  ResolverFactory resolverFactory,
	                  Consumer<Collection<? extends FsNode>> changeListener)
	{
		this.schedulerService = schedulerService;
		this.indexControl = indexControl;
		this.eventBus = eventBus;
		this.metadataCache = metadataCache;
		this.locks = lockFactory.forClass(File.class);
		this.resolverFactory = resolverFactory;
		// Defaults to a no-op, so actions can call it without a null check.
		this.changeListener = changeListener != null ? changeListener : collection -> {
		};
	}

	public synchronized Future<Void> transfer(final List<File> files, Folder target,
	                                          final boolean copy)
	{
		log.debug((copy ? "copying" : "moving") + " {} to {}", files, target);
		// A second call throws IllegalStateException; started is guarded because the method is
		// synchronized.
		Preconditions.checkState(!started, "Copier can only be used once");

		started = true;

		pending.set(files.size());

		List<FsNode> resolvedNodes = new ArrayList<>();
		Map<File, FsNode> nodesByFile = new HashMap<>();
		for (File f : files)
		{
			FsNode node = null;
			try
			{
				// Nodes resolved earlier in this batch are passed along, so two source files with
				// the same name are resolved against each other.
				node = resolveTarget(target, f, resolvedNodes);
			}
			catch (ResolutionException e)
			{
				// When the resolver has no plan for a clash, resolution stops. This file and every
				// later one get no map entry, so CopyTask skips them, while earlier files still
				// transfer.
				break;
			}
			nodesByFile.put(f, node);
		}

		Holder<ActivityDescriptor> holder = new Holder<>();
		// keeps the task waiting until its activity descriptor has been published
		CountDownLatch latch = new CountDownLatch(1);
		Scheduler scheduler = schedulerService.getScheduler();

		String volumeLabel;
		// Example: a transfer into the root uses the file system's name as the label, and a
		// transfer into folder Music uses Music.
		if (FsPath.ROOT.equals(target.getPath()))
		{
			volumeLabel = target.getFileSystem().getName();
		}
		else
		{
			volumeLabel = target.getName();
		}

		final String d = Localizer.format("Transfer.Job.Description." + (copy ? "Copy" : "Move"),
		                                  volumeLabel);
		// The task is submitted before its descriptor exists; the latch released below holds it
		// back until then.
		Task<Void> task = scheduler.submit(new CopyTask(this,
		                                                latch, holder, files, nodesByFile, copy));
		ImmutableMap<String, Object> attributes =
			ImmutableMap.<String, Object> of("outputResources", ImmutableList.of(target));
		ActivityDescriptor descriptor =
			new ActivityDescriptor(task, d, TRANSFER_LABEL, attributes);
		holder.setValue(descriptor);
		eventBus.post(ActivityEvents.scheduled(descriptor));

		// Released only after the scheduled event is posted, so listeners see scheduled before
		// started.
		latch.countDown();

		return task;
	}

	final void walkTree(List<TransferAction> actions,
	                    Folder source, Folder targetFolder, boolean delete)
	{
		// The copyTree visitor pairs each source entry with its target, and TreeWalker appends the
		// matching actions to the list; delete becomes the move flag of each file action.
		source.accept(Visitors.copyTree(targetFolder, new TreeWalker(this, actions, delete)));
	}

	private FsNode resolveTarget(Folder target, File f, List<FsNode> resolvedNodes)
		throws ResolutionException
	{
		String name = f.getName();
		// Lookup order: an entry already in the target folder, otherwise a node resolved earlier
		// in this batch with the same name (the last match wins), otherwise a new folder or file
		// node chosen by the source's type.
		FsNode existingNode = target.resolveEntry(name);
		if (existingNode == null)
		{
			for (FsNode node : resolvedNodes)
			{
				if (f.getName().equals(node.getName()))
				{
					existingNode = node;
				}
			}
		}
		FsNode node;
		if (existingNode != null)
		{
			// A clash is handed to the resolver, whose plan decides the node to write to.
			node = resolveExisting(f, existingNode);
		}
		else if (f.isDirectory())
		{
			node = target.resolveFolder(name);
		}
		else
		{
			node = target.resolveFile(name);
		}

		// A null node is still returned and stored in the map, which makes CopyTask skip that
		// file.
		if (node != null)
		{
			resolvedNodes.add(node);
		}

		return node;
	}

	private FsNode resolveExisting(File source, FsNode existingNode)
		throws ResolutionException
	{
		CopyPlan plan = resolverFactory.resolve(source, existingNode);
		if (plan == null)
		{
			// Signals an unresolvable clash; transfer stops resolving further files.
			throw new ResolutionException();
		}
		return plan.resolveTarget();
	}

	/**
	 * Takes both locks in path order, so transfers in opposite directions cannot deadlock.
	 */
	static void lockInPathOrder(File sourceFile, Lock sourceLock, File targetFile, Lock targetLock)
	{
		// Compares absolute paths with File.compareTo. Example: for /a/x and /b/y, /a/x is locked
		// first whichever of the two is the source, so both directions agree.
		boolean sourceFirst = sourceFile.getAbsoluteFile().compareTo(targetFile.getAbsoluteFile()) <= 0;
		(sourceFirst ? sourceLock : targetLock).lock();
		(sourceFirst ? targetLock : sourceLock).lock();
	}
}
