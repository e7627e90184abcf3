/*
 * How a frame-rate filter picks its rate: any, a preset, or a custom value.
 */
package de.lanteno.mediatool.filter;

enum FrameRateFilterType {

    ANY,
    PRESET,
    CUSTOM

}
