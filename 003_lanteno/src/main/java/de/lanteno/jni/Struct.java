/*
 * Base for native structs addressed by a peer, where each instance holds a Pointer to its own
 * address typed by its runtime class. A struct marked by-value gets a Cleaner action that calls
 * STDLib.release once the object becomes unreachable, and STDLib.freeStruct refuses to free such
 * structs explicitly. toString lists field values by reflectively calling the public native
 * no-argument methods.
 */
package de.lanteno.jni;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import de.lanteno.base.ClassUtils;

import java.lang.ref.Cleaner;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Struct<S extends Struct<S>> extends NativeObject<S>
{
    private static final Logger logger = LoggerFactory.getLogger(Struct.class);

    private static final Cleaner cleaner = Cleaner.create();

    /**
     * The Pointer is built from getClass(), so its type is the concrete subclass rather than
     * Struct.
     */
    public final Pointer<S> ptr;

    /**
     * Indicates whether the struct is held by value. If true, its memory is freed by the cleaner once this
     * object is unreachable and must not be freed explicitly.
     */
    volatile boolean byValue;

    protected Struct(long peer)
    {
        super(peer);
        this.ptr = new Pointer<>(peer, (Class<S>) getClass());
    }

    /**
     * Marks this instance as holding a struct by value and registers a cleaner action that frees its memory.
     */
    private void byValue()
    {
        // The flag is set before registering so freeStruct sees it from then on; volatile makes
        // the write visible to other threads.
        this.byValue = true;
        // The action holds only ptr and never this; a reference back to the struct would keep it
        // reachable, and the cleaner would never run.
        cleaner.register(this, new ByValueFreer(ptr));
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString()
    {
        // Only public native methods with no parameters count as fields. A getter that throws
        // prints its root cause message in angle brackets instead of aborting toString.
        Set<Method> methods = ClassUtils.getMatchingMethods(getClass(), (method) ->
                method != null &&
                        Modifier.isNative(method.getModifiers()) &&
                        Modifier.isPublic(method.getModifiers()) &&
                        method.getParameterTypes().length == 0
        );

        StringBuilder fieldString = new StringBuilder(getClass().getSimpleName());
        fieldString.append(" {");
        List<String> values = new ArrayList<>();
        for (Method method : methods)
        {
            StringBuilder value = new StringBuilder();
            value.append(method.getName());
            value.append(" = ");

            try
            {
                value.append(method.invoke(this));
            }
            catch (Exception e)
            {
                value.append("<");
                value.append(Throwables.getRootCause(e).getMessage());
                value.append(">");
            }
            values.add(value.toString());
        }

        Joiner.on(", ")
              .appendTo(fieldString, values);
        fieldString.append("}");
        return fieldString.toString();
    }

    /**
     * Runs on the Cleaner's thread after its struct is unreachable, so it works only from the
     * saved pointer.
     */
    private static class ByValueFreer implements Runnable
    {
        private final Pointer<?> pointer;

        private ByValueFreer(Pointer<?> pointer) {
            this.pointer = pointer;
        }

        @Override
        public void run() {
            if (logger.isTraceEnabled()) {
                logger.trace("Freeing struct-by-value: {}", pointer);
            }
            STDLib.release(pointer);
        }
    }
}
