/*
 * One encoded sample with presentation and decode timestamps, duration, offset and a key-frame
 * flag, plus unwrap access to implementation types.
 */
package de.lanteno.media.av.info;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.common.Timestamp2;

public interface Sample {

    /**
     * -1 marks an id that is not set.
     */
    int UNSET_ID = -1;

    Timestamp2 getPts();

    Timestamp2 getDts();

    Timestamp2 getDuration();

    long getOffset();

    boolean isKeyFrame();

    <T> T unwrap(Class<T> clazz);

    ImmutableList<Class<?>> getUnwrapTypes();

}
