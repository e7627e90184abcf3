/*
 * Declares where an application keeps its data: a key-value data store plus separate app, cache
 * and temporary volumes, with DefaultAppStorage as the bound implementation.
 */
package de.lanteno.storage;

import de.lanteno.content.Volume;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(DefaultAppStorage.class)
public interface AppStorage {

  String TMP_DIR_KEY = "tmpDir";
  
  DataStore getDataStore();

  Volume getAppStorage();
  
  Volume getCacheStorage();
  
  Volume getTempStorage();
  
}
