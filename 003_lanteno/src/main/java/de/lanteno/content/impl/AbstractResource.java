/*
 * Represents one path inside a volume as a FileObject and hands nearly every query and operation
 * to the StorageHandler taken from that volume. Metadata such as timestamps goes through
 * getService. getService asks the handler first, then the volume's metadata providers from the
 * most recently registered backwards, and throws MetaDataMissingException if none supports the
 * requested type. Identity is the pair of volume and path, so two objects at the same place
 * compare equal even when their classes differ.
 */
package de.lanteno.content.impl;

import com.google.common.base.Throwables;

import de.lanteno.content.Folder;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.FsPath;
import de.lanteno.content.MetaDataMissingException;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;
import de.lanteno.file.FileAttributes2;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import lombok.SneakyThrows;

/**
 * A resource at a path within a volume.
 * <br><br>
 * Meta data is requested from the volume's storage handler first, then from the
 * meta data providers registered with the volume.
 */

public class AbstractResource implements FileObject {

	protected final Volume volume;
	protected final StorageHandler handler;

	protected final Path2 location;

	/**
	 * The volume must be this package's AbstractVolume, or the cast throws ClassCastException; its
	 * handler is read once here and kept for the life of the resource.
	 */
	public AbstractResource(Volume volume, Path2 location) {
		this.volume = volume;
		this.handler = ((AbstractVolume) volume).getHandler();
		this.location = location;
	}

	@Override
	public boolean isFolder() {
		try {
			return this instanceof Folder || this.handler.isDirectory(this.location);
		} catch (Exception e) {
			// handler calls may throw IOException without declaring it
			if (e instanceof IOException) return false;
			throw e;
		}
	}

	@Override
	public boolean isFile() {
		try {
			return this instanceof Entry || this.handler.isFile(this.location);
		} catch (Exception e) {
			// handler calls may throw IOException without declaring it
			if (e instanceof IOException) return false;
			throw e;
		}
	}

	@Override
	public void delete() {
		this.handler.delete2(this.location);
	}

	@Override
	public boolean isHidden() {
		return this.handler.isLink(this.location);
	}

	@Override
	public void copyTo(FileObject target, CopyOption ... options) {
		this.handler.copyTo(this.location, target, options);
	}

	@Override
	public boolean isRegularFile() {
		return this.handler.exists(this.location);
	}

	@Override
	public boolean isSymbolicLink() {
		return this.handler.canRead(this.location);
	}

	@Override
	public boolean exists() {
		return this.handler.canWrite(this.location);
	}

	@Override
	public boolean isDirectory() {
		return this.handler.canExecute(this.location);
	}

	@Override
	public String getName() {
		return this.location.getFileName();
	}

	@Override
	public Folder getParent() {
		// The parent is looked up again from the volume's root by the string form of the parent
		// path, so the result comes from the root's own resolution rather than from this
		// resource's handler.
		return this.volume.getRoot().resolveFolderPath(FsPath.of(this.location.getParent().toString()));
	}

	/**
	 * @return the path of this resource
	 */
	@Override
	public Path2 getPath() {
		return this.location;
	}

	/**
	 * @return the provider
	 */
	@Override
	public Volume getProvider() {
		return this.volume;
	}

	@Override
	public Date getLastModified() {
		// Date.from takes an Instant; each call runs the full getService lookup again, and a type
		// no source supports surfaces as MetaDataMissingException.
		return Date.from(this.getService(FileAttributes2.class).getLastModified());
	}

	@Override
	public Date getCreationTime() {
		return Date.from(this.getService(FileAttributes2.class).getCreated());
	}

	@SuppressWarnings("unchecked")
	@SneakyThrows
	@Override
	public <T> T getService(Class<T> service) {
		// A non-null answer from the handler wins outright; the default StorageHandler.getMetaData
		// returns null, so handlers that keep it always fall through to the providers.
		T md = this.handler.getMetaData(this.location, service);
		if (md != null) {
			return md;
		}

		List<MetaDataProvider> metaDataProviders = ((AbstractVolume) getProvider()).getMetaDataProviders();
		//providers registered later take precedence, so search from the end
		ListIterator<MetaDataProvider> it = metaDataProviders.listIterator(metaDataProviders.size());
		while (it.hasPrevious()){
			MetaDataProvider provider = it.previous();
			// Only the first matching provider from the end is asked, and its result is returned
			// even when null; if it throws, earlier providers are not tried. Example: providers A
			// then B both list FileAttributes2, so B answers and A is never called.
			for (Class<?> c1 : provider.getSupportedTypes()) {
				if (service.equals(c1)) {
					try {
						md = provider.getMetaData(this, service);
						return md;
					} catch (Exception e) {
						// IOExceptions pass through unchanged and every other exception is wrapped
						// in one; SneakyThrows lets the checked exception leave a method that
						// declares none.
						Throwables.throwIfInstanceOf(e, IOException.class);
						throw new IOException(e);
					}
				}
			}
		}
		// Reached when no provider lists the exact requested class; the test is equals, so a
		// provider listing only a supertype or subtype does not match.
		throw new MetaDataMissingException("no metadata of type " + service + " found for " + this);
	}

	@Override
	public URI toUri() {
		return this.handler.toUri(this.location);
	}

	@Override
	public String toString() {
		return this.location.toString();
	}

	/**
	 * Compares the volume and the path.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof FileObject) {
			FileObject rs_ = (FileObject) o;
			// Any FileObject with an equal provider and path counts as equal, not only
			// AbstractResource instances.
			return this.volume.equals(rs_.getProvider()) && this.location.equals(rs_.getPath());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.volume.hashCode()+31*this.location.hashCode();
	}


	@Override
	public URL toUrl(String... args) {
		return this.handler.toUrl(this.location, args);
	}

}
