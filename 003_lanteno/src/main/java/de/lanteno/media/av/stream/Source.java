/*
 * A source unit carrying timestamps, a byte offset, a key-frame flag and typed extensions.
 * EnabledPredicates filters sources through isKeyFrame.
 */
package de.lanteno.media.av.stream;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.time.RationalTime;

import java.util.List;

public interface Source {
    /**
     * -1 marks a source with no index.
     */
    int NO_INDEX = -1;

    RationalTime getPts();

    RationalTime getDts();

    RationalTime getDuration();

    long getOffset();

    /**
     * EnabledPredicates treats the key-frame flag as "enabled".
     */
    boolean isKeyFrame();

    <T> T getExtension(Class<T> type);

    <T> List<T> getExtensions(Class<T> type);

    ImmutableList<Class<?>> getExtensionTypes();
}
