/*
 * Plain enum of three limit modes with no fields or behaviour.
 */
package de.lanteno.media.components.transcode;

public enum LimitMode {

    NONE,

    IN2OUT,

    GIVEN_LIMITS
}
