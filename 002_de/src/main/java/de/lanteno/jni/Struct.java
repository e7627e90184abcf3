/*
 * Base for Java views of native structs. Each instance keeps its address and a Pointer typed to
 * its concrete subclass. toString lists the values returned by reflectively calling the methods
 * that NativeMethodFilter selects.
 */
package de.lanteno.jni;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import de.lanteno.base.ClassScanner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Struct<S extends Struct<S>> extends NativeObject<S> {
    public final Pointer<S> ptr;

    protected Struct(long peer) {
        super(peer, null);
        // The pointer is typed to the runtime subclass, so Pointer.get and sizeOf use the
        // subclass's constructor and SIZEOF. It has no disposer.
        ptr = new Pointer<S>(peer, (Class<S>) getClass());
    }

    @Override
    public String toString() {
        Set<Method> methods = ClassScanner.findMethods(getClass(), new NativeMethodFilter(this));
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append(" {");
        List<String> valueStrings = new ArrayList<>();
        for (Method method: methods) {
            StringBuilder methodString = new StringBuilder();
            methodString.append(method.getName());
            methodString.append(" = ");
            try {
                // The methods are called with no arguments. A method that needs arguments throws,
                // and that failure is caught below.
                Object ret = method.invoke(this);
                methodString.append(ret);
            } catch (Exception e) {
                methodString.append("<");
                methodString.append(Throwables.getRootCause(e).getMessage());
                methodString.append(">");
            }
            valueStrings.add(methodString.toString());
        }
        Joiner.on(", ").appendTo(sb, valueStrings);
        sb.append("}");
        return sb.toString();
    }
}
