/*
 * Tells Gson to use a new VersionTypeAdapter for the exact Version class, and returns null
 * (meaning no adapter from this factory) for every other type.
 */
package de.lanteno.media.components.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import de.lanteno.base.Version;

class VersionTypeAdapterFactory implements TypeAdapterFactory {
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    //noinspection unchecked
    return type.getRawType() == Version.class ? (TypeAdapter<T>) new VersionTypeAdapter() : null;
  }
}
