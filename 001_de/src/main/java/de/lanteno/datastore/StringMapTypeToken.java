/*
 * Gson type token for Map<String, String>, used when FileDataStore decodes one string-map value.
 */
package de.lanteno.datastore;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringMapTypeToken extends TypeToken<Map<String, String>> {
  final FileDataStore owner;

  StringMapTypeToken(FileDataStore owner) {
    this.owner = owner;
  }
}
