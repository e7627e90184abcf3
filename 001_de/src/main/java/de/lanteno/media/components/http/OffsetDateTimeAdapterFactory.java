/*
 * Gson factory that supplies a new OffsetDateTimeAdapter for exactly the OffsetDateTime type. It
 * returns null for every other type, which tells Gson to consult its other factories.
 */
package de.lanteno.media.components.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.time.OffsetDateTime;

class OffsetDateTimeAdapterFactory implements TypeAdapterFactory
{
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken)
    {
        if (typeToken.getRawType() != OffsetDateTime.class)
        {
            return null;
        }
        return (TypeAdapter<T>) new OffsetDateTimeAdapter();
    }
}
