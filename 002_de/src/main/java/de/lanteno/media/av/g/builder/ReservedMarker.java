package de.lanteno.media.av.g.builder;

/**
 * Empty marker class.
 */
class ReservedMarker
{
}
