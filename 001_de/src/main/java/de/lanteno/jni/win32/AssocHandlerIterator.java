package de.lanteno.jni.win32;

import com.google.common.collect.AbstractIterator;

import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

/**
 * Iterates an Shobjidl.IEnumAssocHandlers one Next call per element. It ends at the first failing HRESULT
 * or when nothing was fetched.
 */
class AssocHandlerIterator extends AbstractIterator<Shobjidl.IAssocHandler> {

    final Shobjidl.IEnumAssocHandlers handlers;

    AssocHandlerIterator(Shobjidl.IEnumAssocHandlers handlers) {
        this.handlers = handlers;
    }

    protected Shobjidl.IAssocHandler nextHandler() {

        PPointer<Shobjidl.IAssocHandler> next = PPointer.allocate(Shobjidl.IAssocHandler.class);
        LongPointer lp = LongPointer.allocate();

        try {
            // Fetch one handler at a time; lp receives the number actually fetched
            if (Shobjidl.IEnumAssocHandlers_Next(handlers.ptr, 1L, next, lp) >= 0 && lp.readValue() > 0) {
                return next.getPointer().get();
            }
            // Marks the end of iteration. AbstractIterator ignores the null returned with it.
            endOfData();
            return null;
        } finally {
            // Only the out-parameter buffers are freed. The fetched handler itself is returned to
            // the caller.
            STDLib.free(next);
            STDLib.free(lp);
        }
    }

    @Override
    protected Shobjidl.IAssocHandler computeNext() {
        return nextHandler();
    }
}
