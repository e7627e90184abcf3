package de.lanteno.content;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    private final Set<CopyOption> options = EnumSet.noneOf(CopyOption.class);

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

    public Copy build() {
        Preconditions.checkState(target != null, "no target set");
        return new Copy(source, target, options);
    }

    /**
     * One copy, ready to run.
     */
    public static final class Copy implements Runnable {
        private final ByteSource source;
        private final ByteSink target;
        private final Set<CopyOption> options;

        Copy(ByteSource source, ByteSink target, Set<CopyOption> options) {
            this.source = source;
            this.target = target;
            this.options = EnumSet.noneOf(CopyOption.class);
            this.options.addAll(options);
        }

        /**
         * Copies the bytes; the sink is overwritten only with REPLACE_EXISTING when it is a file
         * that exists.
         *
         * @return the number of bytes copied
         */
        public long execute() throws IOException {
            if (target instanceof FsNode && ((FsNode) target).exists() && !options.contains(CopyOption.REPLACE_EXISTING)) {
                throw new IOException("target exists: " + target);
            }
            List<WriteOption> writeOptions = new ArrayList<>();
            writeOptions.add(WriteOption.OVERWRITE);
            if (options.contains(CopyOption.MKDIRS)) {
                writeOptions.add(WriteOption.MKDIRS);
            }
            if (options.contains(CopyOption.ATOMIC_TRANSFER) || options.contains(CopyOption.ATOMIC_MOVE)) {
                writeOptions.add(WriteOption.ATOMIC);
            }
            try (InputStream in = source.openStream();
                 OutputStream out = target.openStream(writeOptions.toArray(new WriteOption[0]))) {
                return in.transferTo(out);
            }
        }

        /**
         * Same as {@link #execute()}, with an I/O error passed on as {@link ResourceException}.
         */
        @Override
        public void run() {
            try {
                execute();
            } catch (IOException e) {
                throw new ResourceException(e);
            }
        }
    }
}
