/*
 * Maps the active format codes 0 to 15 to named constants whose toString gives a readable
 * description instead of the constant name.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public enum ActiveFormatDescriptor
{
    UNKNOWN( 0, "AFD unknown" ),
    RESERVED_1( 1, "Reserved" ),
    BOX_16_9( 2, "box 16:9 (top)" ),
    BOX_14_9( 3, "box 14:9 (top)" ),
    BOX_G_16_9( 4, "box > 16:9 (centre)" ),
    RESERVED_5( 5, "Reserved" ),
    RESERVED_6( 6, "Reserved" ),
    RESERVED_7( 7, "Reserved" ),
    SAME( 8, " Active format is the same as the coded frame" ),
    _4_3_CENTRE( 9, "4:3 (centre)" ),
    _16_9_CENTRE( 10, "16:9 (centre)" ),
    _14_9_CENTRE( 11, "14:9 (centre)" ),
    RESERVED_12( 12, "Reserved" ),
    _4_3_14_9_CENTTRE( 13, "4:3 (with shoot and protect 14:9 centre)" ),
    _16_9_14_9_CENTRE( 14, "16:9 (with shoot and protect 14:9 centre)" ),
    _16_9_4_3_CENTRE( 15, "16:9 (with shoot and protect 4:3 centre)" );

    private final int code;
    private final String description;

    ActiveFormatDescriptor( final int code, final String description )
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Rejects codes outside 0..15 with IllegalArgumentException, then scans values() for the
     * matching code. Every code from 0 to 15 has a constant, so each accepted argument finds one.
     * Example: fromCode(10) returns _16_9_CENTRE, whose toString is "16:9 (centre)".
     */
    public static ActiveFormatDescriptor fromCode( final int afd )
    {
        Preconditions.checkArgument( afd < 16 );
        Preconditions.checkArgument( afd >= 0 );

        for ( ActiveFormatDescriptor d : ActiveFormatDescriptor.values() )
        {
            if ( d.getCode() == afd )
            {
                return d;
            }
        }

        throw new IllegalStateException( "unknown active format descriptor " + afd );
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Returns the description, so string output shows for example "Reserved" for each of the codes
     * 1, 5, 6, 7 and 12.
     */
    @Override
    public String toString()
    {
        return description;
    }
}
