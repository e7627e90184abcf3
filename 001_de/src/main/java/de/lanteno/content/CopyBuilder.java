/*
 * Collects the source, sink, options, listeners and buffer size of one copy and hands them to a
 * new CopyJob on build; the sink must be set with to before build, or build fails with
 * IllegalStateException.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a copy of all bytes of a source into a sink: {@code from(source).to(sink).build().execute()}.
 */
public final class CopyBuilder {

    private final ByteSource source;
    private ByteSink target;
    /**
     * A set, so adding an option twice, through any of the three option methods, has the same
     * effect as adding it once.
     */
    private final Set<CopyOption> options = EnumSet.noneOf(CopyOption.class);
    private final List<TransferAdapter> listeners = new ArrayList<>();
    private int bufferSize = CopyJob.DEFAULT_BUFFER_SIZE;

    private CopyBuilder(ByteSource source) {
        this.source = Preconditions.checkNotNull(source);
    }

    public static CopyBuilder from(ByteSource source) {
        return new CopyBuilder(source);
    }

    public CopyBuilder to(ByteSink target) {
        this.target = Preconditions.checkNotNull(target);
        return this;
    }

    public CopyBuilder option(CopyOption option) {
        options.add(option);
        return this;
    }

    public CopyBuilder withOption(CopyOption option) {
        return option(option);
    }

    public CopyBuilder addOption(CopyOption option) {
        return option(option);
    }

    /** Adds a listener; each one hears the copy. */
    public CopyBuilder withListener(TransferAdapter listener) {
        listeners.add(Preconditions.checkNotNull(listener));
        return this;
    }

    public CopyBuilder withBufferSize(long size, ByteUnit unit) {
        // A size over Integer.MAX_VALUE bytes makes checkedCast throw IllegalArgumentException,
        // leaving the previous size in place.
        this.bufferSize = Ints.checkedCast(unit.toBytes(size));
        return this;
    }

    public CopyJob build() {
        Preconditions.checkState(target != null, "no target set");
        // CopyJob copies the options and listeners, so changing this builder afterwards does not
        // affect a job already built.
        return new CopyJob(source, target, options, listeners, bufferSize);
    }
}
