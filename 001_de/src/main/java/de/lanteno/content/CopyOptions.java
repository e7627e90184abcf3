package de.lanteno.content;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The options of the copies a copier makes: {@code CopyOptions.builder().with(CopyOption.MKDIRS, ...)}.
 */
public final class CopyOptions {

    private final Set<CopyOption> options = EnumSet.noneOf(CopyOption.class);

    private CopyOptions() {
    }

    public static CopyOptions builder() {
        return new CopyOptions();
    }

    public CopyOptions with(CopyOption... copyOptions) {
        Collections.addAll(options, copyOptions);
        return this;
    }

    /** Adds these options to the given copy. */
    public CopyBuilder applyTo(CopyBuilder builder) {
        for (CopyOption option : options) {
            builder.option(option);
        }
        return builder;
    }
}
