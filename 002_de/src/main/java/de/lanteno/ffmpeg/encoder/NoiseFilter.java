/*
 * Collects noise options in the order they are added and writes them into the filter graph when
 * the filter is configured. Each add method checks its input and stores one key=value option.
 * Configure joins the options with ":" after "noise=", or writes plain "noise" when no option was
 * added.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.lanteno.base.Checks;
import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;

public class NoiseFilter extends BufferSinkFilter {
    /**
     * Options keep call order and are not deduplicated, so a key added twice is written twice.
     */
    private List<NoiseOption> options = new ArrayList<NoiseOption>();

    public void addSeed(NoiseSeed seed, String value) {
        Preconditions.checkNotNull(seed);
        Checks.checkStringNotEmpty(value);
        options.add(new NoiseOption(seed.seedName, value));
    }

    public void addStrength(NoiseStrength c0Strength, int strength) {
        Preconditions.checkNotNull(c0Strength);
        options.add(new NoiseOption(c0Strength.strengthName, "" + NoiseStrength.checkStrength(strength)));
    }

    public void addFlags(NoiseFlags flags, NoiseTemporalMode... modes) {
        Preconditions.checkNotNull(flags);
        Checks.checkNotEmpty(modes);
        // Modes are joined with "+", e.g. C0_FLAGS with TEMPORAL and UNIFORM gives c0_flags=t+u.
        options.add(new NoiseOption(flags.flagName, Joiner.on("+")
                .join(Iterables.transform(Arrays.asList(modes), new NoiseFlagValueFunction(this)))));
    }

    @Override
    public StageResult configure(Stream2 upstreamset) {
        // E.g. ALL_STRENGTH 20 plus C0_FLAGS with TEMPORAL gives noise=all_strength=20:c0_flags=t.
        StringBuilder buf = new StringBuilder("noise");
        if (!options.isEmpty()) {
            buf.append("=");
            buf.append(
                    Joiner.on(":").join(Iterables.transform(options, new NoiseOptionFunction(this))));
        }
        getGraph().append(buf.toString());
        return super.configure(upstreamset);
    }
}
