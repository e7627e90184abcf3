/*
 * Builds the application's storage locations at startup. run resolves the app, system-app, cache
 * and temp directories, each from its system property override if set, otherwise from
 * AppDirectories using the app name property (and the vendor name for the system directory), and
 * opens each as a FileVolume. It also creates a FileDataStore on data-store.json in the app
 * directory and loads it when that file is non-empty. The temp path is routed through that store.
 * Every field is assigned only in run, so the getters return null until run has executed;
 * @PostConstruct lets an injector call it after construction.
 */
package de.lanteno.datastore;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.process.AppDirectories;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStorage implements ThrowingTask
{
  /**
   * Key under which run stores the resolved temp directory path in the data store; the same key is
   * read back to open the temp volume.
   */
  public static final String TMP_DIR_NAME = "tmpDir";

  /**
   * System property keys: the two name keys feed AppDirectories when no override is present, while
   * each directory key, when set, replaces the computed directory outright.
   */
  public static final String APP_NAME_KEY = "de.lanteno.app.storage.appName";
  public static final String VENDOR_NAME_KEY = "de.lanteno.app.storage.vendorName";
  public static final String APP_DIR_KEY = "de.lanteno.app.storage.appDir";
  public static final String SYSTEM_APP_DIR_KEY = "de.lanteno.app.storage.systemAppDir";
  public static final String CACHE_DIR_KEY = "de.lanteno.app.storage.cacheDir";
  public static final String TMP_DIR_KEY = "de.lanteno.app.storage.tmpDir";

  private Volume appDirStorage;
  private Volume systemAppDirStorage;
  private Volume cacheDirStorage;
  private Volume tmpDirStorage;
  private FileDataStore dataStore;
  private Logger log = LoggerFactory.getLogger(AppStorage.class.getName());
  /**
   * Only the enabled flag is used, passed to loadState when persisted state is read.
   */
  private final StorageOptions options;

  @Inject
  public AppStorage(StorageOptions options)
  {
    this.options = options;
  }

  @Override
  @PostConstruct
  public void run()
  {
    try
    {
      // With an override the resolve method is skipped, so the app name property is not needed for
      // this directory.
      String overrideAppDir = System.getProperty(APP_DIR_KEY);
      if (overrideAppDir != null)
      {
        log.debug("overriding app storage dir as " + overrideAppDir);
      }
      File appDirFile = overrideAppDir != null ? new File(overrideAppDir) : resolveAppDir();
      // Created before opening so the volume and data-store.json below have an existing parent;
      // the boolean result is ignored, so an already existing directory is fine.
      appDirFile.mkdirs();
      this.appDirStorage = FileVolume.open(appDirFile);

      String overrideSystemAppDir = System.getProperty(SYSTEM_APP_DIR_KEY);
      if (overrideSystemAppDir != null)
      {
        log.debug("overriding system app storage dir as {}", overrideSystemAppDir);
      }
      File systemAppDirFile = overrideSystemAppDir != null ? new File(overrideSystemAppDir) : resolveSystemAppDir();
      // Unlike the other directories this one is never created; if it does not exist the field
      // stays null, which is why getSystemAppStorage is @Nullable.
      this.systemAppDirStorage = systemAppDirFile.exists() ? FileVolume.open(systemAppDirFile) : null;


      String overrideCacheDir = System.getProperty(CACHE_DIR_KEY);
      if (overrideCacheDir != null)
      {
        log.debug("overriding cache storage dir as " + overrideCacheDir);
      }
      File cacheDirFile = overrideCacheDir != null ? new File(overrideCacheDir) : resolveCacheDir();
      this.cacheDirStorage = FileVolume.open(cacheDirFile);
      cacheDirFile.mkdirs();

      // The data store lives on appDirStorage, so this step must stay after the app directory is
      // opened.
      RegularFile persistedState = appDirStorage.getRoot().resolveFile("data-store.json");
      this.dataStore = new FileDataStore(persistedState);
      // A missing or zero-length file counts as no saved state, so the store starts empty instead
      // of parsing it.
      if (persistedState.exists() && persistedState.getSize() > 0)
      {
        dataStore.loadState(options.isEnabled());
      }


      String overrideTmpDir = System.getProperty(TMP_DIR_KEY);
      if (overrideTmpDir != null)
      {
        log.debug("overriding tmp storage dir as " + overrideTmpDir);
      }
      File tmpDirFile = overrideTmpDir != null ? new File(overrideTmpDir) : resolveTmpDir();
      // Written and immediately read back, so the temp volume is opened from whatever path the
      // data store returns for TMP_DIR_NAME.
      dataStore.putTransientString(TMP_DIR_NAME, tmpDirFile.getAbsolutePath());

      File tmpDirFile2 = new File(dataStore.getString(TMP_DIR_NAME));
      this.tmpDirStorage = FileVolume.open(tmpDirFile2);
      tmpDirFile2.mkdirs();
    }
    catch (IOException e)
    {
      // An IOException from opening a volume or loading state aborts run unchecked; fields
      // assigned before the failure keep their values.
      throw new RuntimeException(e);
    }
  }

  private File resolveTmpDir()
  {
    return AppDirectories.getTmpDir(readAppName());
  }

  private File resolveCacheDir()
  {
    return AppDirectories.getCacheDir(readAppName());
  }

  private File resolveAppDir()
  {
    return AppDirectories.getAppDir(readAppName());
  }

  /**
   * The vendor name is read first, so when both properties are missing the vendor error is the one
   * thrown.
   */
  private File resolveSystemAppDir()
  {
    String vendorName = readVendorName();
    String appName = readAppName();
    return AppDirectories.getSystemAppDir(vendorName, appName);
  }

  /**
   * Throws IllegalStateException naming the property when it is unset; each resolve method calls
   * it again, so the property is read anew every time.
   */
  private String readAppName()
  {
    String appName = System.getProperty(APP_NAME_KEY);
    Preconditions.checkState(appName != null, "No app name set, use system property " + APP_NAME_KEY);
    return appName;
  }

  private String readVendorName()
  {
    String vendorName = System.getProperty(VENDOR_NAME_KEY);
    Preconditions.checkState(vendorName != null, "No vendor name set, use system property " + VENDOR_NAME_KEY);
    return vendorName;
  }

  public Volume getAppStorage()
  {
    return appDirStorage;
  }

  @Nullable
  public Volume getSystemAppStorage()
  {
    return systemAppDirStorage;
  }

  public Volume getCacheStorage()
  {
    return cacheDirStorage;
  }

  public DataStore getDataStore()
  {
    return dataStore;
  }

  public Volume getTmpStorage()
  {
    return tmpDirStorage;
  }
}
