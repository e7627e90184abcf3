/*
 * Factory that returns a new PacketTimeFunction, mapping a packet to its time, on each call.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Function;

import de.lanteno.media.av.common.Timestamp2;

public class TimeFunctions
{
    public static Function<Packet, Timestamp2> timeFunction()
    {
        return new PacketTimeFunction();
    }
}
