/*
 * Guava function that maps a Packet to its getTime() timestamp; TimeFunctions.timeFunction()
 * returns it.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Function;

import de.lanteno.media.av.common.Timestamp2;

final class PacketTimeFunction implements Function<Packet, Timestamp2>
{
    @Override
    public Timestamp2 apply(Packet input)
    {
        return input.getTime();
    }
}
