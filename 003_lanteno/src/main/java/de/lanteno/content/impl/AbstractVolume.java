/*
 * Adapts the cached volume base class to a StorageHandler supplied by subclasses. Each FsPath hook
 * is converted to a Path2 through its string form and answered by one handler call. Write options
 * are translated to OutputSink open options by name, and child listings are wrapped lazily into
 * cache entries bound to this volume. The class also keeps an ordered, duplicate-free list of
 * MetaDataProvider instances that AbstractResource.getService searches from newest to oldest.
 */
package de.lanteno.content.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.WriteOption;
import de.lanteno.volume.cache.AbstractEntry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base volume whose entries hand every path operation on to the storage handler that the subclass
 * supplies. Name, root and the program's metadata providers come from the program's volume; the
 * library's metadata providers are kept here.
 */
public abstract class AbstractVolume extends de.lanteno.volume.cache.AbstractVolume {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Copy-on-write list, so readers iterate over a snapshot while providers are being added;
	 * registration order is the reverse of the search order used by getService.
	 */
	private final List<MetaDataProvider> metaDataProviders = new CopyOnWriteArrayList<>();
		
	protected AbstractVolume() {
		
	}

	/**
	 * Called afresh by every hook in this class, while each AbstractResource reads it once at
	 * construction and keeps that handler.
	 */
	public abstract StorageHandler getHandler();

	/**
	 * Conversion goes through toString, so only the textual form of the path carries over to the
	 * handler.
	 */
	private static Path2 path(FsPath p) {
		return Path2.of(p.toString());
	}

	private static OutputSink.OpenOption[] options(WriteOption... options) {
		// Each WriteOption is looked up in OutputSink.OpenOption by its constant name, keeping the
		// order of the given options; an empty array maps to an empty array.
		return Arrays.stream(options).map(o -> OutputSink.OpenOption.valueOf(o.name())).toArray(OutputSink.OpenOption[]::new);
	}

	@Override
	protected void createFolder(FsPath p) {
		// The handler's folder creation makes every missing level.
		getHandler().createDirectories(path(p));
	}

	@Override
	protected void createFile(FsPath p) {
		getHandler().create(path(p));
	}

	@Override
	protected boolean exists(FsPath p) {
		return getHandler().exists(path(p));
	}

	@Override
	protected boolean isReadable(FsPath p) {
		return getHandler().canRead(path(p));
	}

	@Override
	protected boolean isWritable(FsPath p) {
		return getHandler().canWrite(path(p));
	}

	@Override
	protected boolean isExecutable(FsPath p) {
		return getHandler().canExecute(path(p));
	}

	@Override
	protected boolean isFolder(FsPath p) {
		return getHandler().isDirectory(path(p));
	}

	@Override
	protected boolean isFile(FsPath p) {
		return getHandler().isFile(path(p));
	}

	@Override
	protected Listing<FsNode> listChildren(FsPath dir, Predicate<? super FsNode> filter) {
		Iterable<Path2> children = getHandler().list2(path(dir));
		// The lambda calls children.iterator() on each pass, so every iteration of the listing
		// walks the handler's result again, and Iterators.transform builds each AbstractEntry only
		// when it is reached.
		Listing<FsNode> all = () -> Iterators.transform(children.iterator(), p -> (FsNode) new AbstractEntry(this, FsPath.of(p.toString())));
		// The predicate takes FsNode, so each child is already built as an entry before the filter
		// accepts or rejects it.
		return Listing.filter(all, filter);
	}

	@Override
	protected void delete(FsPath p) {
		getHandler().delete2(path(p));
	}

	@Override
	protected void truncate(FsPath p) {
		getHandler().deleteFile(path(p));
	}

	@Override
	protected void moveTo(FsPath fromPath, FsNode n, MoveOption... options) {
		// The handler moves only to the library's file objects.
		throw new UnsupportedOperationException("move is not supported on volume " + getName());
	}

	@Override
	protected InputStream openInputStream(FsPath f) {
		return getHandler().getInputStream(path(f));
	}

	@Override
	protected OutputStream openOutputStream(FsPath f, WriteOption... options) {
		return getHandler().getOutputStream(path(f), options(options));
	}

	@Override
	protected ReadableByteChannel openReadChannel(FsPath f) {
		return getHandler().getReadableChannel(path(f));
	}

	@Override
	protected WritableByteChannel openWriteChannel(FsPath f, WriteOption... options) {
		return getHandler().getWritableChannel(path(f), options(options));
	}

	@Override
	protected URI buildUri(FsPath p) {
		return getHandler().toUri(path(p));
	}

	@Override
	protected URL toUrl(FsPath p, String... args) {
		return getHandler().toUrl(path(p), args);
	}

	public void addMetaDataProvider(MetaDataProvider provider) {
		// Duplicates are detected with equals; a second registration only logs a warning and
		// leaves the provider at its original position.
		if (!metaDataProviders.contains(provider)) {
			metaDataProviders.add(provider);
		}
		else {
			log.warn("meta data provider " + provider + " already registered with volume " + this);
		}
	}


	public List<MetaDataProvider> getMetaDataProviders() {
		// Returns an immutable copy in registration order, so callers cannot change the volume's
		// list, and later registrations do not appear in lists already returned.
		return ImmutableList.copyOf(metaDataProviders);
	}
	
}
