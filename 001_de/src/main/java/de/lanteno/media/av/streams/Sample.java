/*
 * One sample with presentation and decode times, duration, offset and key-frame flag, plus adapter
 * access through unwrap and unwrapAll.
 */
package de.lanteno.media.av.streams;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.time.TimeValue;

import java.util.List;

public interface Sample {
    public static final int NO_INDEX = -1;

    TimeValue getPresentationTime();

    <T> T unwrap(Class<T> aClass);

    TimeValue getDecodeTime();

    <T> List<T> unwrapAll(Class<T> aClass);

    TimeValue getDurationValue();

    long getOffset();

    boolean isKeyFrame();

    ImmutableList<Class<?>> getAdapterTypes();
}
