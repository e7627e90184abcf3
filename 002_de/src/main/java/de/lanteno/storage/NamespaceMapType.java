/*
 * Gson type token for Map<String, String>, which JsonStore uses to decode string-map values.
 */
package de.lanteno.storage;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class NamespaceMapType 
      extends TypeToken<Map<String, String>> {
  final JsonStore owner;
  NamespaceMapType(JsonStore store){
    this.owner = store;
  }
  
}
