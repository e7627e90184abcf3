/*
 * Wraps a nonzero native object pointer and ties its release to a Cleaner. Construction can retain
 * the pointer, then registers a ReleaseAction that calls release0 either when release() is invoked
 * or after the wrapper becomes unreachable. cast builds a second wrapper over the same pointer
 * that retains it again, so each wrapper owns its own reference.
 */
package de.lanteno.jni.objc;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.lang.ref.Cleaner;
import java.lang.reflect.Constructor;

public class id {

    /**
     * Never zero, because the constructor rejects a zero pointer; cast hands this value to the new
     * wrapper.
     */
    public final long handle;

    private final Cleaner.Cleanable cleanable;
    private static final Cleaner cleaner = Cleaner.create();

    /**
     * When retain is false, the wrapper adopts a reference the caller already owns; in both cases
     * exactly one release is registered.
     */
    protected id(long pointer, boolean retain) {
        Preconditions.checkArgument(pointer != 0);
        this.handle = pointer;
        if(retain) {
            retain0(pointer);
        }
        String className = this.getClass().getSimpleName();
        this.cleanable = cleaner.register(this, new ReleaseAction(pointer, className));
    }


    private static native long retain0(long pointer);

    private static native void release0(long pointer);

    /**
     * The class is static and holds only the pointer and the name, so the Cleaner's action keeps
     * no reference to the wrapper; a reference there would keep the wrapper reachable forever.
     */
    private static class ReleaseAction implements Runnable {

        private long pointer;

        private final String className;

        private ReleaseAction(long pointer, String className) {
            this.pointer = pointer;
            this.className = className;
        }

        @Override
        public void run() {
            if(pointer != 0) {
                id.release0(pointer);
            }
        }
    }


    /**
     * Needs a (long, boolean) constructor on the target type. Any reflective or constructor
     * failure is rethrown unchecked.
     */
    public <ID extends id> ID cast(Class<ID> targetType) {
        try {
            Constructor<ID> constructor = targetType.<ID>getDeclaredConstructor(long.class, boolean.class);
            constructor.setAccessible(true);
            return constructor.newInstance(handle, true);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Cleanable.clean runs the action at most once, so a second call or a later collection
     * releases nothing more.
     */
    public void release() {
        cleanable.clean();
    }

    /**
     * A null reference is skipped without error.
     */
    public static void safeRelease(id reference) {
        if(reference != null && reference.handle != 0) {
            reference.release();
        }
    }

}
