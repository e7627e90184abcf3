package de.lanteno.media.av.streams;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Attributes2;

/**
 * Shared base of MediaContainer and StreamPair.
 */
public interface MediaObject {
    Attributes2 getAttributes();

    <E> E unwrap(Class<E> cls);

    ImmutableList<Class<?>> getAdapterTypes();
}
