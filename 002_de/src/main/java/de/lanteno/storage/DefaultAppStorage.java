/*
 * Finds per-user directories under the home folder's Library tree, or under paths given by system
 * properties, creates them and opens each one as a volume. It also loads a JSON data store kept in
 * the app directory. run, marked @PostConstruct, must finish before the getters are used; until
 * then they return null. The temp directory path is registered only as a transient default in the
 * data store, so a tmpDir value already persisted there takes precedence.
 */
package de.lanteno.storage;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAppStorage implements AppStorage, ThrowingRunnable {

  private String appName;

  private Volume appStorage;

  private Volume cacheStorage;
  private Volume tempStorage;

  private JsonStore dataStore;

  private Logger logger = LoggerFactory.getLogger(AppStorage.class.getName());

  public DefaultAppStorage(String appName) {
    Preconditions.checkNotNull(appName);
    this.appName = appName;
  }

  @PostConstruct
  @Override
  public void run() {
    String userHome = System.getProperty("user.home");
    String appName = this.appName;

    try {
      String appDirOverride = System.getProperty("de.lanteno.app.storage.appDir");
      if (appDirOverride != null) {
        logger.debug("overriding app storage dir as " + appDirOverride);
      }
      
      // Example: with user.home /home/u and appName Foo, the app directory is /home/u/Library/Foo.
      // mkdirs leaves an existing directory in place.
      File appDir = appDirOverride != null ? new File(appDirOverride) : new File(userHome, "Library/" + appName);
      appDir.mkdirs();
      appStorage = FileVolume.open(appDir);

      String cacheDirOverride = System.getProperty("de.lanteno.app.storage.cacheDir");
      if (cacheDirOverride != null) {
        logger.debug("overriding cache storage dir as " + cacheDirOverride);
      }
      File cacheDir = cacheDirOverride != null ? new File(cacheDirOverride) : new File(userHome, "Library/Caches/" + appName);
      cacheStorage = FileVolume.open(cacheDir);
      cacheDir.mkdirs();

      RegularFile dataStoreFile = appStorage.getRoot().resolveFile("data-store.json");
      dataStore = new JsonStore(dataStoreFile);

      // The file is parsed only when it exists and has content; otherwise the store starts with no
      // persisted entries.
      if (dataStoreFile.exists() && dataStoreFile.getSize() > 0) {
        dataStore.load();
      }

      String tmpDirOverride = System.getProperty("de.lanteno.app.storage.tmpDir");
      if (tmpDirOverride != null) {
        logger.debug("overriding tmp storage dir as " + tmpDirOverride);
      }
      
      File tmpDir = tmpDirOverride != null ? new File(tmpDirOverride) : new File(userHome, "Library/" + appName + "/temp");
      // The computed path becomes a transient default, so getString returns a tmpDir saved in
      // data-store.json in preference. A saved value therefore outranks both the home-based path
      // and the tmpDir system property.
      dataStore.putDefaultString(AppStorage.TMP_DIR_KEY, tmpDir.getAbsolutePath());
      File tmpDirFile = new File(dataStore.getString(AppStorage.TMP_DIR_KEY));
      tempStorage = FileVolume.open(tmpDirFile);
      tmpDirFile.mkdirs();

    } catch (IOException ex) {
      // Any IOException from opening volumes or loading the store aborts initialization as an
      // unchecked RuntimeException.
      throw new RuntimeException(ex);
    }

  }

  @Override
  public Volume getAppStorage() {
    return this.appStorage;
  }

  @Override
  public Volume getCacheStorage() {
    return this.cacheStorage;
  }

  @Override
  public DataStore getDataStore() {
    return this.dataStore;
  }

  @Override
  public Volume getTempStorage() {
    return tempStorage;
  }
}
