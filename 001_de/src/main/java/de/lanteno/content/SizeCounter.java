/*
 * Sums file sizes over a walk into an AtomicLong that getTotal reads. In strict mode an
 * IOException from getSize or visitError is rethrown unchecked. In lenient mode a failing file
 * adds nothing, so files of 10 and 20 bytes where the second fails give a total of 10.
 */
package de.lanteno.content;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class SizeCounter extends SimpleVisitor {
    /**
     * Never reset, so reusing an instance accumulates totals across walks.
     */
    final AtomicLong total = new AtomicLong();
    private final boolean strict;

    SizeCounter(boolean strict) {
        this.strict = strict;
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        try {
            total.addAndGet(file.getSize());
        } catch (Exception e) {
            // getSize passes I/O errors on undeclared; anything else propagates.
            if (!(e instanceof IOException)) {
                throw e;
            }
            if (strict) {
                throw sneakyThrow(e);
            }
        }
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitError(IOException e) {
        if (strict) {
            throw sneakyThrow(e);
        }
        return VisitResult.CONTINUE;
    }

    public long getTotal() {
        return total.get();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
