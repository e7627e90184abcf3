/*
 * Sets up the app's four file volumes (data, system, cache, tmp) and a JSON-backed store when the
 * container calls execute after injection. Each directory comes from its override system property
 * or, if that is absent, from a platform default built from the app name (and the vendor name for
 * the system directory). The data volume must be opened before the store, because the store file
 * is resolved from its root. The store must exist before the tmp step, because the tmp path is
 * passed through it.
 */
package de.lanteno.datastore;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingAction;
import de.lanteno.content.Entry;
import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.platform.PlatformDirs;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStorage implements ThrowingAction {

	/**
	 * Key under which execute keeps the tmp directory path as a transient store entry, so it is
	 * never written to the store file.
	 */
	public static final String TMP_DIR_KEY = "tmpDir";

	/**
	 * Read only when a default directory is needed: a missing app name fails any default lookup,
	 * and a missing vendor name fails only the system directory default.
	 */
	public static final String APP_NAME_PROPERTY = "de.lanteno.app.storage.appName";
	public static final String VENDOR_NAME_PROPERTY = "de.lanteno.app.storage.vendorName";

	/**
	 * Each of these, when set, is used as the path as given and the platform default is skipped.
	 */
	public static final String APP_DIR_PROPERTY = "de.lanteno.app.storage.appDir";
	public static final String SYSTEM_APP_DIR_PROPERTY = "de.lanteno.app.storage.systemAppDir";
	public static final String CACHE_DIR_PROPERTY = "de.lanteno.app.storage.cacheDir";
	public static final String TMP_DIR_PROPERTY = "de.lanteno.app.storage.tmpDir";

	private Volume dataStorage;
	/**
	 * Stays null when the system directory does not exist at startup; it is never created here.
	 */
	private Volume systemStorage;
	private Volume cacheStorage;
	private Volume tmpStorage;
	private PersistentStore store;
	private Logger logger = LoggerFactory.getLogger(AppStorage.class.getName());

	/**
	 * Only its enabled flag is read, and it goes to setAutoSave.
	 */
	private final StorageOptions options;

	public static class StorageOptions {

		private final boolean enabled;

		public StorageOptions(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Defaults to disabled, so setAutoSave receives false.
		 */
		public StorageOptions() {
			this.enabled = false;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	@Inject
	public AppStorage(StorageOptions options) {
		this.options = options;
	}

	/**
	 * All getters return null until this has run.
	 */
	@PostConstruct
	@Override
	public void execute() {
		try {
			String appDir = System.getProperty(APP_DIR_PROPERTY);
			if (appDir != null) logger.debug("overriding app storage dir as " + appDir);
			File e = appDir != null ? new File(appDir) : defaultAppDir();
			// The result of mkdirs is ignored; the logged exists flag shows whether the directory
			// is really there.
			e.mkdirs();
			logger.info("App storage: {} (exists={})", e, e.exists());
			dataStorage = FileVolume.open(e);

			String systemAppDir = System.getProperty(SYSTEM_APP_DIR_PROPERTY);
			if (systemAppDir != null) logger.debug("overriding system app storage dir as {}", systemAppDir);
			File systemAppDirFile = systemAppDir != null ? new File(systemAppDir) : defaultSystemAppDir();
			logger.info("System app storage: {} (exists={})", systemAppDirFile, systemAppDirFile.exists());
			systemStorage = systemAppDirFile.exists() ? FileVolume.open(systemAppDirFile) : null;

			String cacheDir = System.getProperty(CACHE_DIR_PROPERTY);
			if (cacheDir != null) logger.debug("overriding cache storage dir as " + cacheDir);
			File f = cacheDir != null ? new File(cacheDir) : defaultCacheDir();
			logger.info("Cache storage: {} (exists={})", f, f.exists());
			// The cache volume is opened before its directory is created.
			cacheStorage = FileVolume.open(f);
			f.mkdirs();

			Entry dataStoreEntry = dataStorage.getRoot().resolve("data-store.json");
			store = new PersistentStore(dataStoreEntry);
			// Skipped for a missing or zero-length data-store.json, e.g. on a first start, so
			// setAutoSave is never reached then.
			if (dataStoreEntry.exists() && dataStoreEntry.length() > 0) {
				store.setAutoSave(options.isEnabled());
			}

			String tmpDir = System.getProperty(TMP_DIR_PROPERTY);
			if (tmpDir != null) logger.debug("overriding tmp storage dir as " + tmpDir);
			File tmpDirFile = tmpDir != null ? new File(tmpDir) : defaultTmpDir();
			// Stored as transient and read back on the next step through the store lookup.
			store.putTransientString(TMP_DIR_KEY, tmpDirFile.getAbsolutePath());

			File file = new File(store.getString(TMP_DIR_KEY));
			logger.info("Tmp storage: {} (exists={})", file, file.exists());
			this.tmpStorage = FileVolume.open(file);
			file.mkdirs();
		} catch (IOException e) {
			// Any IOException from the steps above is rethrown unchecked; fields assigned before
			// the failure keep their values.
			throw new RuntimeException(e);
		}
	}

	private File defaultTmpDir() {
		return PlatformDirs.tmpDir(getAppName());
	}

	private File defaultCacheDir() {
		return PlatformDirs.cacheDir(getAppName());
	}

	private File defaultAppDir() {
		return PlatformDirs.appDir(getAppName());
	}

	private File defaultSystemAppDir() {
		return PlatformDirs.systemAppDir(getVendorName(), getAppName());
	}

	private String getAppName() {
		String n = System.getProperty(APP_NAME_PROPERTY);
		// Throws IllegalStateException carrying the property name.
		Preconditions.checkState(n != null, "No app name set, use system property " + APP_NAME_PROPERTY);
		return n;
	}

	private String getVendorName() {
		String v = System.getProperty(VENDOR_NAME_PROPERTY);
		Preconditions.checkState(v != null, "No vendor name set, use system property " + VENDOR_NAME_PROPERTY);
		return v;
	}

	public Volume getDataStorage() {
		return this.dataStorage;
	}

	@Nullable
	public Volume getSystemStorage() {
		return systemStorage;
	}

	public Volume getCacheStorage() {
		return this.cacheStorage;
	}

	public DataStore getStore() {
		return store;
	}

	public Volume getTmpStorage() {
		return tmpStorage;
	}
}
