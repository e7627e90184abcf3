/*
 * Objects with a container format and extensions looked up by class, plus their extension types.
 */
package de.lanteno.media.av.stream;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;

public interface Extensible {
    ContainerFormat getContainerFormat();

    <E> E getExtension(Class<E> type);

    ImmutableList<Class<?>> getExtensionTypes();
}
