/*
 * Enum of the two supported audio subtypes, each holding the GUID fetched from
 * WAVEFORMATEXTENSIBLE's native constants; fromGuid maps a GUID back to its constant.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.win32.Guiddef;

public enum WaveSubFormat
{

    /**
     * Pulse code modulation.
     */
    KSDATAFORMAT_SUBTYPE_PCM(WAVEFORMATEXTENSIBLE.KSDATAFORMAT_SUBTYPE_PCM()),

    /**
     * IEEE floating-point.
     */
    KSDATAFORMAT_SUBTYPE_IEEE_FLOAT(WAVEFORMATEXTENSIBLE.KSDATAFORMAT_SUBTYPE_IEEE_FLOAT());

    public final Guiddef.GUID guid;

    private WaveSubFormat(Guiddef.GUID guid)
    {
        this.guid = guid;
    }

    /**
     * Scans both constants in a linear pass using GUID.equals; a GUID with no match throws
     * IllegalArgumentException naming it.
     */
    public static WaveSubFormat fromGuid(Guiddef.GUID guid)
    {
        for (WaveSubFormat format : values())
        {
            if (format.guid.equals(guid))
                return format;
        }

        throw new IllegalArgumentException("Unsupported SubFormat: " + guid);
    }

}
