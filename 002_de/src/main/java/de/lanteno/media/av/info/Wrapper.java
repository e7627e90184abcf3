/*
 * Object with a container format that can expose underlying implementations through unwrap,
 * listing the supported classes in getUnwrapTypes.
 */
package de.lanteno.media.av.info;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;

public interface Wrapper {

    ContainerFormat getFormat();

    <E> E unwrap(Class<E> clazz);

    ImmutableList<Class<?>> getUnwrapTypes();

}
