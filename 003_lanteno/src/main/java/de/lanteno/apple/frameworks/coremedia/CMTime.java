package de.lanteno.apple.frameworks.coremedia;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * A CoreMedia time passed by value: value / timescale seconds, with its flags and epoch.
 */
public class CMTime extends Structure implements Structure.ByValue {

    public long value;
    public int timescale;
    public int flags;
    public long epoch;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("value", "timescale", "flags", "epoch");
    }
}
