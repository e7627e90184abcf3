package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Checks;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an ffmpeg "noise" filter. Options are kept in insertion order and joined with ':'.
 */
public class NoiseFilter extends BufferSinkFilter {

    private List<NoiseOption> filters = new ArrayList<>();

    public void addSeed(NoiseSeed seed, String s) {
        Preconditions.checkNotNull(seed);
        Checks.checkStringNotEmpty(s);
        // Duplicate keys are not merged. Each call adds one more option.
        filters.add(new NoiseOption(seed.optionName, s));
    }

    public void addStrength(NoiseStrength strength, int s) {
        Preconditions.checkNotNull(strength);
        filters.add(new NoiseOption(strength.optionName, "" + NoiseStrength.validateStrength(s)));
    }

    public void addFlags(NoiseFlags flags, NoiseType... types) {
        Preconditions.checkNotNull(flags);
        Checks.checkNotEmpty(types);
        // Types are joined with '+', e.g. ALL_FLAGS with TEMPORAL and UNIFORM gives
        // "all_flags=t+u".
        filters.add(new NoiseOption(flags.optionName,
                Joiner.on("+").join(
                        Iterables.transform(
                                Arrays.asList(types),
                                new NoiseTypeFunction(this)))));
    }

    @Override
    public StageResult configure(Stream2 stream) {
        StringBuilder sb = new StringBuilder("noise");
        // With no options added, a bare "noise" is appended.
        if (!filters.isEmpty()) {
            sb.append("=").append(Joiner.on(":").join(
                    Iterables.transform(filters,
                            new NoiseOptionFunction(this))));
        }
        // The graph text must be appended before super.configure runs.
        getGraph().append(sb.toString());

        return super.configure(stream);
    }
}
