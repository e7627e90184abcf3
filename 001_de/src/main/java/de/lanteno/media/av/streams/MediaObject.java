/*
 * Common base of MediaContainer and StreamPair: a container format plus typed adapter access
 * through unwrap.
 */
package de.lanteno.media.av.streams;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;

public interface MediaObject {
    ContainerFormat getFormat();

    <E> E unwrap(Class<E> cls);

    ImmutableList<Class<?>> getAdapterTypes();
}
