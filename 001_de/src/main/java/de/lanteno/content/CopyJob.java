package de.lanteno.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One copy that {@link CopyBuilder} made, ready to run.
 */
public final class CopyJob implements Runnable {
    static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private final ByteSource source;
    private final ByteSink target;
    private final Set<CopyOption> options;
    private final List<TransferAdapter> listeners;
    private final int bufferSize;
    private byte[] result;

    CopyJob(ByteSource source, ByteSink target, Set<CopyOption> options, List<TransferAdapter> listeners, int bufferSize) {
        this.source = source;
        this.target = target;
        this.options = EnumSet.noneOf(CopyOption.class);
        this.options.addAll(options);
        this.listeners = new ArrayList<>(listeners);
        this.bufferSize = bufferSize;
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
        long count = 0;
        for (TransferAdapter listener : listeners) {
            listener.transferStarted(source, target);
        }
        try (InputStream in = options.contains(CopyOption.COMPUTE_HASH) ? new HashingInputStream(source.openStream()) : source.openStream();
             OutputStream out = target.openStream(writeOptions.toArray(new WriteOption[0]))) {
            byte[] buffer = new byte[bufferSize];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                count += n;
                for (TransferAdapter listener : listeners) {
                    listener.onProgress(source, target, count);
                }
            }
            if (in instanceof HashingInputStream) {
                result = ((HashingInputStream) in).getChecksum();
            }
        }
        for (TransferAdapter listener : listeners) {
            listener.transferFinished(source, this);
        }
        return count;
    }

    /**
     * The XXHash64 digest of the copied bytes once a copy with COMPUTE_HASH has run, else null.
     */
    public byte[] getResult() {
        return result;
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
