/*
 * Base visitor that continues on every folder and file and rethrows any reported IOException
 * unchecked; subclasses override only the steps they need.
 */
package de.lanteno.content;

import java.io.IOException;

public class SimpleVisitor implements Visitor {
    @Override
    public VisitResult visitFolder(Folder folder) {
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitError(IOException e) {
        throw sneakyThrow(e);
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult postVisitFolder(Folder folder) {
        return VisitResult.CONTINUE;
    }

    /**
     * The erased cast to E, inferred as RuntimeException, lets the checked IOException leave
     * visitError undeclared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
