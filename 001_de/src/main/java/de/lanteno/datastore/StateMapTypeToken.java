/*
 * Gson type token for Map<String, String>, used when FileDataStore parses its whole file.
 */
package de.lanteno.datastore;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StateMapTypeToken extends TypeToken<Map<String, String>> {
  final FileDataStore owner;

  StateMapTypeToken(FileDataStore owner) {
    this.owner = owner;
  }
}
