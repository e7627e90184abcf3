/*
 * Wraps an Objective-C object pointer and ties its reference count to the Java object's lifetime.
 * The constructor optionally retains the pointer and then registers a ReleaseTask with a shared
 * Cleaner. release0 therefore runs once, either on an explicit release() or after the wrapper
 * becomes unreachable.
 */
package de.lanteno.jni.objc;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.lang.ref.Cleaner;
import java.lang.reflect.Constructor;

/**
 * The Objective-C id representation.
 */
public class id
{

    /**
     * The id handle.
     */
    public final long id;

    private final Cleaner.Cleanable cleanable;
    private static final Cleaner cleaner = Cleaner.create();

    protected id(long id, boolean retain)
    {
        Preconditions.checkArgument(id != 0);
        this.id = id;
        if (retain)
        {
            retain0(id);
        }
        // The task captures only the handle, not this, so the wrapper can still become unreachable
        // and be cleaned.
        cleanable = cleaner.register(this, new ReleaseTask(id));
    }

    private static native long retain0(long id);

    static native void release0(long id);

    public <ID extends id> ID cast(Class<ID> idClass)
    {
        try
        {
            Constructor<ID> constructor = idClass.getDeclaredConstructor(long.class, boolean.class);
            constructor.setAccessible(true);
            // Passing retain true gives the new wrapper its own reference, which it releases
            // independently of this one.
            return constructor.newInstance(this.id, true);
        }
        catch (Exception ex)
        {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Gives the reference back now; the cleaner's release then runs no more.
     */
    public void release()
    {
        cleanable.clean();
    }

    public static void safeRelease(id reference)
    {
        if (reference != null)
        {
            reference.release();
        }
    }

}
