/*
 * Plain enum of two speed change choices with no behaviour.
 */
package de.lanteno.media.components.transcode;

public enum SpeedChangeMode {

    CHANGE_SPEED,
    TIME_STRETCH
}
