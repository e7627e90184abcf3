/*
 * Gson type token for Map<String, Integer>, used when FileDataStore decodes integer maps.
 */
package de.lanteno.datastore;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class IntegerMapTypeToken extends TypeToken<Map<String, Integer>> {
  final FileDataStore owner;

  IntegerMapTypeToken(FileDataStore owner) {
    this.owner = owner;
  }
}
