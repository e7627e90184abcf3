/*
 * Wraps another MetaDataProvider with a MetaDataCache keyed by locator and requested type. An
 * answer comes from the cache while the stored entry's timestamp is at least the locator's
 * last-modified time. Stale entries are removed before the delegate is asked, and fresh results
 * are stored. When cacheErrors is set, failures are cached and rethrown as well, so a recent
 * failure is replayed without calling the delegate.
 */
package de.lanteno.content.impl;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.ServiceLocator;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingMetaDataProvider implements MetaDataProvider {

	@SuppressWarnings("serial")
	public static class MetaDataIOException extends IOException {

		public MetaDataIOException(String message) {
			super(message);
		}

		public MetaDataIOException(String message, Throwable cause) {
			super(message, cause);
		}

	}

	@SuppressWarnings("serial")
	public static class PathException extends Exception {

		private final String path;

		public PathException(String path) {
			// The message is cut to 100 characters at its end, while getPath keeps the full path.
			super(TextUtils.abbreviate(path, 100, TextUtils.AbbreviationPosition.END));
			this.path = path;
		}

		public String getPath() {
			return path;
		}

	}

	/**
	 * Metadata and errors are stored under separate entries for the same locator and type, so
	 * getMetaData can invalidate or replace each one on its own.
	 */
	public interface MetaDataCache {
		
		/**
		 * @return - null if nothing was cached, or a Long having the creation
		 *          time of the metadata
		 */
		<T> Pair<T, Long> getCachedMetaData (ServiceLocator path, Class<T> con) ;
	
		/**
		 * @return - null if nothing was cached, or a Long having the creation
		 *          time of the error
		 * @throws MetaDataIOException
		 */
		<T> Pair<? extends Exception, Long> getCachedError(ServiceLocator path, Class<T> con) throws MetaDataIOException;

		<T> void putMetaData(ServiceLocator path, Class<T> con, T value);

		<T> void putError(ServiceLocator path, Class<T> con, Exception value) throws MetaDataIOException;

		<T> void removeMetaData(ServiceLocator path, Class<T> con) throws MetaDataIOException;

		<T> void removeError(ServiceLocator path, Class<T> con) throws MetaDataIOException;
	
	}

	private final boolean cacheErrors;

	private Logger log = LoggerFactory.getLogger(getClass());


	private MetaDataProvider delegate;


	private MetaDataCache cache;

	public CachingMetaDataProvider (MetaDataProvider delegate, MetaDataCache cache, boolean cacheErrors) {
		this.delegate = delegate;
		this.cache = cache;
		this.cacheErrors = cacheErrors;
	}

	@Override
	public List<Class<?>> getSupportedTypes() {
		return delegate.getSupportedTypes();
	}

	@SuppressWarnings("unchecked")
	@SneakyThrows
	@Override
	public <T> T getMetaData(ServiceLocator path, Class<T> con) {
		// Locators that are not a ChannelSource get 0, so for them any cached entry with a
		// non-null timestamp counts as fresh. Example: a file modified at 1500 with metadata
		// cached at 1000 fails 1000 >= 1500, so the entry is removed and the delegate is asked
		// again.
		long lastModified = path instanceof ChannelSource ? ((ChannelSource) path).getLastModified().getTime() : 0L;
		log.debug("metaDataFor {}, {}",path, con.getSimpleName());
		
		//if errors should be cached we retrieve them first
		if (cacheErrors) { 
			// Errors are checked before metadata, so a fresh cached error is thrown even when
			// fresh metadata is also cached.
			Pair<? extends Exception, Long> cachedError = cache.getCachedError(path, con);
			if (cachedError != null) {
				log.trace("found cached error");
				// A null timestamp is treated like an outdated one, and the entry is removed.
				if (cachedError.second != null && cachedError.second>=lastModified) {
					throw cachedError.first;
				}
				//outdated error - invalidate
				else {
					log.trace("invalidating outdated cached error");
					cache.removeError(path, con);
				}
			}
		}

		Pair<T, Long> cached = cache.getCachedMetaData(path, con);
		if (cached!=null) {
			log.trace("found cached metdata record {}", cached);
			//if we have a time check if we're up to date
			if (cached.second != null && cached.second>=lastModified) {
				log.debug("returning cached metadata {}", cached.first);
				return cached.first;
			}
			//outdated metadata - invalidate
			else {
				log.trace("invalidating outdated cached metdata");
				cache.removeMetaData(path, con);
				//keep going
			}
		}

		//not cached before or invalidated - query delegate
		try {
			Stopwatch w = Stopwatch.createStarted();
			T mdc = delegate.getMetaData(path, con);
			log.debug("retrieved metadata {} in {}", mdc, w);
			// putMetaData takes no time, so the cache decides which timestamp it stores; a
			// successful fetch then clears any stored error so it cannot shadow the new value.
			cache.putMetaData(path, con, mdc);
			if (cacheErrors) {
				cache.removeError(path, con);
			}
			return mdc;
		}
		catch (Exception e) {
			if (cacheErrors) {
				// The failure is stored and the same exception is rethrown; SneakyThrows lets
				// checked exceptions from the delegate or the cache leave this method undeclared.
				cache.putError(path, con, e);
			}
			throw e;
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " wrapping "+ delegate;
	}

}
