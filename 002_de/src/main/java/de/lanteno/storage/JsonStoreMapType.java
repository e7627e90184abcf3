/*
 * Gson type token for Map<String, String>, which JsonStore uses when loading its persisted map.
 */
package de.lanteno.storage;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class JsonStoreMapType 
      extends TypeToken<Map<String, String>> {
  final JsonStore owner;
  JsonStoreMapType(JsonStore store){
    this.owner = store;
  }
  
}
